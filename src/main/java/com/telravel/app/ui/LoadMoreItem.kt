/*
 * Shows the notification list's load-more row and, when it is triggered, fetches the next page of
 * 20 notifications on the given scope. The row reads the item count, total and loading flag from
 * shared MutableState holders. The fetch writes the merged list, page, total or an error message
 * back into those holders, and the owning screen recomposes from them.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telravel.app.data.ApiClient
import com.telravel.app.data.NotificationItem
import com.telravel.app.data.humanize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 通知列表的“加载更多”行：请求下一页并追加尚未出现的通知 */
internal class LoadMoreItem(
    private val itemsState: MutableState<List<NotificationItem>>,
    private val totalState: MutableState<Int>,
    private val loadingMoreState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val pageState: MutableState<Int>,
    private val onlyUnreadState: MutableState<Boolean>,
    private val actionErrorState: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            LoadMoreRow(
                itemsState.value.size,
                totalState.value,
                loadingMoreState.value,
                {
                    // Set before launching and cleared in finally, so the loading flag covers the
                    // whole request whether it succeeds or fails.
                    loadingMoreState.value = true
                    scope.launch {
                        try {
                            val nextPage = pageState.value + 1
                            // An empty status is sent unless only-unread mode is on.
                            val status = if (onlyUnreadState.value) "unread" else ""
                            val resp = api.notifications(nextPage, 20, status)
                            val existing = itemsState.value
                            // Example: existing ids 1, 2, 3 and response ids 3, 4 give newItems
                            // [4] and four items in total.
                            val existingIds = existing.map { it.id }.toSet()
                            // 只追加当前列表中还没有的通知，避免重复
                            val newItems = resp.list.filter { it.id !in existingIds }
                            itemsState.value = existing + newItems
                            // The page advances even if every returned item was a duplicate, and
                            // total takes the server's count.
                            pageState.value = pageState.value + 1
                            totalState.value = resp.total
                        } catch (e: Exception) {
                            // On failure the list, page and total stay as they were, and only the
                            // error text changes.
                            actionErrorState.value =
                                "加载更多失败：${humanize(e, "请稍后再试")}"
                        } finally {
                            loadingMoreState.value = false
                        }
                    }
                },
            )
    }
}
