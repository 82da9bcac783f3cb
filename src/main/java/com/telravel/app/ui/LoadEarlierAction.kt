/*
 * Renders the control at the top of the message list that fetches older history. Both branches
 * call `loadEarlier` with the same state holders, so retrying is just the same request made again.
 * Only `earlierTip` chooses the branch: a non-blank tip shows that text in the error colour with a
 * retry suffix. Otherwise a normal button is shown, whose enabled state and label follow
 * `loadingEarlier`.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravel.app.data.ApiClient
import com.telravel.app.data.ChatLine
import com.telravel.app.data.ChatTarget

import kotlinx.coroutines.CoroutineScope

/** Button at the top of the message list that loads older history, or retries after a failure. */
@Composable
internal fun EarlierButton(
    scope: CoroutineScope,
    loadingEarlier: MutableState<Boolean>,
    lines: MutableState<List<ChatLine>>,
    earlierTip: MutableState<String>,
    target: ChatTarget,
    api: ApiClient,
    onNeedLogin: () -> Unit,
    historyPage: MutableState<Int>,
    noMoreEarlier: MutableState<Boolean>,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Center) {
        if (earlierTip.value.isNotBlank()) {
            // The retry button sets no `enabled` flag, so it stays tappable even while
            // `loadingEarlier` is true.
            TextButton(onClick = {
                loadEarlier(scope, loadingEarlier, lines, earlierTip, target, api, onNeedLogin, historyPage, noMoreEarlier)
            }) {
                Text(earlierTip.value + "，点这里重试", color = MaterialTheme.colorScheme.error)
            }
        } else {
            // Disabled while `loadingEarlier` is true so a second tap cannot start an overlapping
            // history request.
            TextButton(
                onClick = {
                    loadEarlier(scope, loadingEarlier, lines, earlierTip, target, api, onNeedLogin, historyPage, noMoreEarlier)
                },
                enabled = !loadingEarlier.value,
            ) {
                Text(if (loadingEarlier.value) "加载中…" else "查看更早的消息")
            }
        }
    }
}
