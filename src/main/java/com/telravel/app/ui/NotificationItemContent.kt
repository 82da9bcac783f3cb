/*
 * Draws one notification row for a given index of a lazy list and handles its click. The row is
 * built from a fixed items list captured at construction. Clicks go to the separate itemsState
 * holder through markRead, start markReadRemote on the coroutine scope and then open the related
 * post or gathering chosen by navTarget. Both navigation callbacks receive the item's relatedId.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telravel.app.data.ApiClient
import com.telravel.app.data.NotificationItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NotificationItemContent(
    private val items: List<NotificationItem>,
    private val scope: CoroutineScope,
    private val onOpenPost: (Long) -> Unit,
    private val onOpenGathering: (Long) -> Unit,
    private val onUnreadChanged: () -> Unit,
    private val itemsState: MutableState<List<NotificationItem>>,
    private val api: ApiClient,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
            // index must lie within items, and an index past its end throws from get.
            val item = items.get(index)
            // A null target marks the row as not navigable, and a click on it then only marks it
            // read.
            val target = navTarget(item)
            NotificationRow(
                              item,
                              target != null,
                              {
                                  // The local update runs first and synchronously, so local state
                                  // changes before navigation. The remote call is launched and not
                                  // awaited, so navigation never waits on it.
                                  markRead(
                                      onUnreadChanged,
                                      itemsState,
                                      item,
                                  )
                                  scope.launch {
                                      markReadRemote(api, item)
                                  }
                                  when (target) {
                                      NavTarget.Post -> onOpenPost(item.relatedId)
                                      NavTarget.Gathering -> onOpenGathering(item.relatedId)
                                      else -> Unit
                                  }
                              })
    }
}
