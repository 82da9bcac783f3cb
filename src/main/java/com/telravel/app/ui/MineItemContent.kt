/*
 * Renders one row of the user's own gatherings. It derives the publishing flag from shared state
 * and the draft flag from the gathering's status. It then builds the open, edit and publish
 * actions, and the publish action receives the scope, api, tip, reload and publishing-id states.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering

import kotlinx.coroutines.CoroutineScope

/** 「我发起的」列表每一项的内容 */
class MineItemContent(
    private val items: List<Gathering>,
    private val onOpen: (Long) -> Unit,
    private val onEdit: (Long) -> Unit,
    private val publishingId: MutableState<Long>,
    private val scope: CoroutineScope,
    private val tip: MutableState<String>,
    private val api: ApiClient,
    private val onNeedLogin: () -> Unit,
    private val reload: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val g = items[i]
        // Only the row whose id equals publishingId.value shows as publishing; for example, a
        // value of 7 marks the gathering with id 7. The remembered open and edit wrappers survive
        // recomposition until their callback or g changes.
        GatheringRow(
            g = g,
            busy = publishingId.value == g.id,
            editable = g.status == "draft",
            onOpen = remember(onOpen, g) { OpenGatheringAction(onOpen, g) },
            onEdit = remember(onEdit, g) { EditGatheringAction(onEdit, g) },
            onPublish = PublishGatheringAction(g, scope, publishingId, tip, api, onOpen, onNeedLogin, reload),
        )
    }
}
