/*
 * Wraps sendComment as a no-argument click action. It captures the session, the login callback,
 * the coroutine scope, the post id and all the comment-screen states, so the button needs no
 * arguments.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

import com.telravel.app.data.ApiClient
import com.telravel.app.data.Post
import com.telravel.app.data.PostComment
import com.telravel.app.data.Session

import kotlinx.coroutines.CoroutineScope

internal class SendCommentAction(
    private val session: Session,
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val draft: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val sendTip: MutableState<String>,
    private val replyTo: MutableState<PostComment?>,
    private val api: ApiClient,
    private val postId: Long,
    private val post: MutableState<Post?>,
    private val comments: MutableState<List<PostComment>>,
    private val commentError: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
        // The states are forwarded as MutableState holders rather than their values, so
        // sendComment sees the values current at click time instead of those from construction.
        sendComment(session, onNeedLogin, scope, draft, sending, sendTip, replyTo, api, postId, post, comments, commentError)
    }
}
