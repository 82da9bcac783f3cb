/*
 * Fills a lazy list with one card per notification plus a trailing footer, reading the shared list
 * state each time it is invoked. Row actions launch API calls in the supplied coroutine scope.
 * Marking a notification read rewrites that row only on success, then reports the unread change.
 * Opening a post or gathering first awaits its mark-read call, then navigates. The footer gets the
 * same paging, filter and error state so it can load further pages into the list.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.NotificationItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    private val actionErrorState: MutableState<String?>,
) : (androidx.compose.foundation.lazy.LazyListScope) -> Unit {
    override fun invoke(scope2: androidx.compose.foundation.lazy.LazyListScope) {
        val items = itemsState.value
        scope2.items(
            items,
            key = { it.id },
        ) { n ->
            NotificationRowCard(
                n = n,
                onMarkRead = { nid ->
                    scope.launch {
                        api.markNotificationRead(nid).onSuccess {
                            // Builds a new list in which only the matching id is flagged read, so
                            // assigning it to the state triggers recomposition.
                            itemsState.value = itemsState.value.map { row ->
                                if (row.id == nid) row.copy(read = true) else row
                            }
                            onUnreadChanged()
                        }
                    }
                },
                onOpenPost = { pid ->
                    scope.launch {
                        api.markPostRead(pid)
                        // Navigation starts only after markPostRead returns, and its result is not
                        // checked here.
                        onOpenPost(pid)
                    }
                },
                onOpenGathering = { gid ->
                    scope.launch {
                        api.markGatheringRead(gid)
                        onOpenGathering(gid)
                    }
                },
            )
        }
        // One footer item is always appended after the rows, even when the list is empty.
        scope2.item {
            NotificationFooter(
                itemsState = itemsState,
                totalState = totalState,
                loadingMoreState = loadingMoreState,
                scope = scope,
                api = api,
                pageState = pageState,
                onlyUnreadState = onlyUnreadState,
                actionErrorState = actionErrorState,
            )
        }
    }
}
