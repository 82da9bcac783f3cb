/*
 * Renders a post's comment input bar and sends new comments or replies through the API. All state
 * lives in MutableState holders passed in by the caller and shared with the rest of the screen. A
 * send first checks login, then trims the draft, sets the sending flag and launches createComment
 * on the given scope. On success it clears the draft and reply target, bumps the post's count and
 * prepends the comment. On failure it sets the tip, and the flag is cleared either way.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravel.app.data.ApiClient
import com.telravel.app.data.Post
import com.telravel.app.data.PostComment
import com.telravel.app.data.Session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Comment input bar: send tip, reply target and the draft field with its send button. */
internal class PostCommentInputBar(
    private val sendTipState: MutableState<String>,
    private val replyToState: MutableState<PostComment?>,
    private val draftState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
    private val session: Session,
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val postId: Long,
    private val postState: MutableState<Post?>,
    private val commentsState: MutableState<List<PostComment>>,
    private val commentErrorState: MutableState<String>,
) {
    /**
     * The delegated locals below read the holders, so any change to them recomposes this bar.
     */
    @Composable
    operator fun invoke() {
        var sendTip by sendTipState
        var replyTo by replyToState
        var draft by draftState
        var sending by sendingState
        var post by postState
        var comments by commentsState
        var commentError by commentErrorState
        Column(
            modifier = Modifier.fillMaxWidth().padding(10.dp).imePadding(),
        ) {
            // The tip row shows only while a tip is non-blank, and editing the draft clears it.
            if (sendTip.isNotBlank()) {
                Text(sendTip, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp))
            }
            // When a reply target is set, its nickname is shown with a cancel button; with none,
            // replyToId is sent as null.
            replyTo?.let { target ->
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "\u56de\u590d @${target.nickname}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { replyTo = null }) { Text("\u53d6\u6d88") }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = {
                        draft = it
                        sendTip = ""
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        Text(
                            replyTo?.let { "\u56de\u590d @${it.nickname}" } ?: "\u5199\u4e0b\u4f60\u7684\u8bc4\u8bba\u2026",
                        )
                    },
                    maxLines = 4,
                )
                // Logged-out users are routed to onNeedLogin, nothing is posted and the draft is
                // kept.
                TextButton(
                    onClick = {
                        if (!session.loggedIn) onNeedLogin() else {
                            val t = draft.trim()
                            // The button's enabled flag already blocks blank or in-flight sends,
                            // but this check also stops a second click that lands before
                            // recomposition disables the button.
                            if (t.isEmpty() || sending) return@TextButton
                            // The flag is set before the coroutine starts, so the spinner shows
                            // and the button stays disabled for the whole request.
                            sending = true
                            sendTip = ""
                            scope.launch {
                                // The trimmed text is cut to its first 500 characters, so a
                                // 620-character draft posts only 500. replyTo is read when the
                                // coroutine runs, not at click time.
                                api.createComment(
                                    session,
                                    postId,
                                    t.take(500),
                                    replyToId = replyTo?.id,
                                ).onSuccess { c ->
                                    draft = ""
                                    replyTo = null
                                    sendTip = ""
                                    // A loaded post with 3 comments becomes a copy with 4, and a
                                    // null post stays null.
                                    post = post?.copy(comments = (post?.comments ?: 0) + 1)
                                    // The returned comment goes first, so [a, b] becomes [c, a, b]
                                    // without reloading the list.
                                    comments = listOf(c) + comments
                                    commentError = ""
                                }.onFailure {
                                    // The draft and reply target are kept on failure, so tapping
                                    // send again retries them.
                                    sendTip = "\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc"
                                }
                                // This runs after either branch, so the button re-enables whether
                                // the request succeeded or failed.
                                sending = false
                            }
                        }
                    },
                    enabled = !sending && draft.isNotBlank(),
                    modifier = Modifier.padding(bottom = 6.dp),
                ) {
                    if (sending) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    } else {
                        Text("\u53d1\u9001")
                    }
                }
            }
        }
    }
}
