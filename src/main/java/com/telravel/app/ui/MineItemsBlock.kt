/*
 * Fills a LazyColumn with the user's own gatherings, one item per entry. The key, the content type
 * and the row content all index one snapshot of mine. Each row is a MineItemContent that shares
 * the block's callbacks and states.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering

import kotlinx.coroutines.CoroutineScope

/** 「我发起的」LazyColumn items 块 */
internal class MineItemsBlock(
    private val mine: MutableState<List<Gathering>>,
    private val onOpen: (Long) -> Unit,
    private val onEdit: (Long) -> Unit,
    private val publishingId: MutableState<Long>,
    private val scope: CoroutineScope,
    private val tip: MutableState<String>,
    private val api: ApiClient,
    private val onNeedLogin: () -> Unit,
    private val reload: MutableState<Int>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Reading mine.value once keeps the count, keys and rows on the same list; for example,
        // size 3 means indices 0 to 2 everywhere.
        val items = mine.value
        listScope.items(
            items.size,
            key = MineItemKeyAt(GatheringIdKey, items),
            contentType = MineItemContentTypeAt(JoinedNullContentType, items),
        ) {
            MineItemContent(items, onOpen, onEdit, publishingId, scope, tip, api, onNeedLogin, reload)
                .invoke(this, it)
        }
    }
}
