/*
 * Fills a LazyColumn with joined gatherings, one item per entry of a single snapshot of joined.
 * Items are keyed by gathering id and share a null content type. Duplicate ids within the list
 * break Compose's unique-key rule.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.telravel.app.data.Gathering

/** 「已参与」LazyColumn items 块 */
internal class JoinedItemsBlock(
    private val joined: MutableState<List<Gathering>>,
    private val onOpen: (Long) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val items = joined.value
        scope.items(
            items.size,
            key = JoinedItemKeyAt(GatheringIdKey, items),
            contentType = JoinedItemContentTypeAt(JoinedNullContentType, items),
        ) {
            JoinedItemContent(items, onOpen).invoke(this, it)
        }
    }
}
