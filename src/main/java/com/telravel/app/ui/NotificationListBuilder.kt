/*
 * Fills a lazy list with one card per notification plus a trailing footer, reading the shared list
 * state each time it is invoked. Each row is a NotificationItemContent: a tap marks it read locally
 * and reports the unread change, tells the server in the supplied coroutine scope, then opens the
 * related post or gathering. The footer is a LoadMoreItem and gets the same paging, filter and
 * error state so it can load further pages into the list.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.NotificationItem
import kotlinx.coroutines.CoroutineScope

class NotificationListBuilder(
    private val itemsState: MutableState<List<NotificationItem>>,
    private val scope: CoroutineScope,
    private val onOpenPost: (Long) -> Unit,
    private val onOpenGathering: (Long) -> Unit,
    private val onUnreadChanged: () -> Unit,
    private val api: ApiClient,
    private val totalState: MutableState<Int>,
    private val loadingMoreState: MutableState<Boolean>,
    private val pageState: MutableState<Int>,
    private val onlyUnreadState: MutableState<Boolean>,
    private val actionErrorState: MutableState<String>,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(listScope: androidx.compose.foundation.lazy.LazyListScope) {
        val items = itemsState.value
        listScope.items(
            items.size,
            key = { items[it].id },
        ) { index ->
            NotificationItemContent(items, scope, onOpenPost, onOpenGathering, onUnreadChanged, itemsState, api)(this, index)
        }
        // One footer item is always appended after the rows, even when the list is empty.
        listScope.item {
            LoadMoreItem(
                itemsState = itemsState,
                totalState = totalState,
                loadingMoreState = loadingMoreState,
                scope = scope,
                api = api,
                pageState = pageState,
                onlyUnreadState = onlyUnreadState,
                actionErrorState = actionErrorState,
            )(this)
        }
    }
}
