/*
 * Fills a lazy chat list with a header item and then one bubble per chat line. The header picks
 * one of three forms from shared state: a tip button when a tip is set, a fixed end notice once
 * nothing earlier remains, otherwise a load button. Both buttons get the same shared states as
 * their click actions. The class is itself a function of LazyListScope, so it can be passed as
 * list content directly.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telravel.app.data.ApiClient
import com.telravel.app.data.ChatLine
import com.telravel.app.data.ChatTarget

import kotlinx.coroutines.CoroutineScope

/**
 * All MutableState fields are shared with the caller, and reading their values inside the item
 * lambdas makes the list recompose when they change.
 */
internal class ChatScreenEarlierItems(
    private val earlierTip: MutableState<String>,
    private val scope: CoroutineScope,
    private val loadingEarlier: MutableState<Boolean>,
    private val lines: MutableState<List<ChatLine>>,
    private val target: ChatTarget,
    private val api: ApiClient,
    private val onNeedLogin: () -> Unit,
    private val historyPage: MutableState<Int>,
    private val noMoreEarlier: MutableState<Boolean>,
    private val meId: Long,
    private val names: MutableState<Map<Long, String>>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            // A non-blank tip wins over both other branches; for example, with noMoreEarlier true
            // and a tip set, the tip button still shows.
            if (earlierTip.value.isNotBlank()) {
                TextButton(
                    onClick = loadEarlierAction(
                        scope,
                        loadingEarlier,
                        lines,
                        earlierTip,
                        target,
                        api,
                        onNeedLogin,
                        historyPage,
                        noMoreEarlier,
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    earlierTipContent(
                        earlierTip
                    )
                }
            } else if (noMoreEarlier.value) {
                Text(
                    "\u6ca1\u6709\u66f4\u65e9\u7684\u6d88\u606f\u4e86",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    textAlign = TextAlign.Center
                )
            } else {
                // Disabled while loadingEarlier is true, so a second tap cannot start an
                // overlapping load.
                TextButton(
                    onClick = loadEarlierAction(
                        scope,
                        loadingEarlier,
                        lines,
                        earlierTip,
                        target,
                        api,
                        onNeedLogin,
                        historyPage,
                        noMoreEarlier,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loadingEarlier.value
                ) {
                    loadingEarlierContent(
                        loadingEarlier
                    )
                }
            }
        }
        // The list is read once so that the count, the keys and each item lookup use the same list
        // even if lines.value is replaced.
        val snapshot = lines.value
        // Ids must be unique within the list, because lazy list keys must be distinct.
        listScope.items(snapshot.size, key = { snapshot[it].id }) { idx ->
            val line = snapshot[idx]
            // In a peer chat every line not sent by the peer is our own.
            val fromMe = when (target) {
                is ChatTarget.Peer -> line.fromUserId != target.userId
                else -> meId > 0 && line.fromUserId == meId
            }
            Bubble(
                line = line,
                mine = fromMe,
                sender = if (!fromMe && target is ChatTarget.Group) names.value[line.fromUserId] else null,
            )
        }
    }
}
