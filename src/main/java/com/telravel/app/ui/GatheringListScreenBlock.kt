/*
 * Fills a lazy column with a header, one card per gathering, and a footer, taking all its state
 * from MutableState holders that the caller passes in. Only list and joinedIds are read here. The
 * paging, error and reload holders, the scope and the api go to the footer unchanged. Because the
 * class is a Function1 of LazyListScope, an instance can be passed wherever a LazyColumn content
 * lambda is expected.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering
import kotlinx.coroutines.CoroutineScope

internal class GatheringListScreenBlock(
    private val onOpenNearby: () -> Unit,
    private val total: MutableState<Int>,
    private val onCreate: () -> Unit,
    private val list: MutableState<List<Gathering>>,
    private val onOpen: (Long) -> Unit,
    private val joinedIds: MutableState<Set<Long>>,
    private val moreError: MutableState<String>,
    private val scope: CoroutineScope,
    private val loadingMore: MutableState<Boolean>,
    private val api: ApiClient,
    private val onNeedLogin: () -> Unit,
    private val reload: MutableState<Int>,
    private val pageNo: MutableState<Int>,
) : Function1<LazyListScope, Unit> {
    /**
     * Items are emitted in a fixed order (header, cards, footer), so the footer always comes after
     * the last card.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            GatheringListHeader(onOpenNearby, total, onCreate)
        }
        // The list is read once, so every card in this pass comes from the same snapshot.
        val gatherings = list.value
        // Items are keyed by gathering id so rows keep their state across reloads.
        lazyColumn.items(items = gatherings, key = { it.id }) { gathering ->
            val joined = joinedIds.value.contains(gathering.id)
            // The lambda is keyed on onOpen and gathering, so the same click lambda is reused
            // across recompositions until one of them changes.
            val onClick = remember(onOpen, gathering) {
                { onOpen(gathering.id) }
            }
            GatheringCard(gathering, joined, onClick)
        }
        lazyColumn.item {
            GatheringListFooter(moreError, scope, loadingMore, list, total, api, onNeedLogin, reload, pageNo)
        }
    }
}
