/*
 * Renders one joined gathering by index as a GatheringRow that can only be opened. Its publishing
 * and draft flags are always false, and edit and publish are no-op actions. The open wrapper is
 * remembered per onOpen and gathering.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telravel.app.data.Gathering

/** 「已参与」列表每一项的内容 */
class JoinedItemContent(
    private val items: List<Gathering>,
    private val onOpen: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val g = items[i]
        GatheringRow(
            g = g,
            busy = false,
            editable = false,
            onOpen = remember(onOpen, g) { OpenGatheringAction(onOpen, g) },
            onEdit = NoOpAction,
            onPublish = NoOpSecondAction,
        )
    }
}
