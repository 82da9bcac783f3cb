/*
 * Runs a confirmed comment deletion: it closes the pending-delete state, then hands the captured
 * target, the shared screen states and the API client to removeComment.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

import com.telravel.app.data.ApiClient
import com.telravel.app.data.Post
import com.telravel.app.data.PostComment

import kotlinx.coroutines.CoroutineScope

/** 确认删除评论 */
internal class ConfirmDeleteCommentAction(
    private val target: PostComment,
    private val pendingDelete: MutableState<PostComment?>,
    private val scope: CoroutineScope,
    private val deletingId: MutableState<Long?>,
    private val sendTip: MutableState<String>,
    private val api: ApiClient,
    private val onNeedLogin: () -> Unit,
    private val comments: MutableState<List<PostComment>>,
    private val rootIdOf: Map<Long, Long?>,
    private val post: MutableState<Post?>,
) : () -> Unit {
    override fun invoke(): Unit {
        // Cleared first, so the confirmation state is already closed before removeComment is
        // called.
        pendingDelete.value = null
        removeComment(scope, deletingId, sendTip, api, onNeedLogin, comments, rootIdOf, post, target)
    }
}
