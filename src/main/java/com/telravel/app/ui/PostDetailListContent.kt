/*
 * Builds the post-detail lazy list: a header item first, then exactly one of a comment-error item,
 * an empty-state item, or one item per top-level comment. As a (LazyListScope) -> Unit it can be
 * passed directly as lazy-list content. The MutableState holders are owned by the caller and only
 * handed through to the item composables, which read and update them.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import com.telravel.app.data.ApiClient
import com.telravel.app.data.Post
import com.telravel.app.data.PostComment
import com.telravel.app.data.Session

import kotlinx.coroutines.CoroutineScope

internal class PostDetailListContent(
    private val tops: List<PostComment>,
    private val post: Post,
    private val session: Session,
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val postState: MutableState<Post?>,
    private val likingState: MutableState<Boolean>,
    private val api: ApiClient,
    private val sendTipState: MutableState<String>,
    private val commentErrorState: MutableState<String>,
    private val reloadState: MutableState<Int>,
    private val mineId: Long,
    private val repliesOf: (Long) -> List<PostComment>,
    private val deletingIdState: MutableState<Long?>,
    private val replyToState: MutableState<PostComment?>,
    private val pendingDeleteState: MutableState<PostComment?>,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            PostDetailHeaderItem(
                post = post,
                session = session,
                onNeedLogin = onNeedLogin,
                scope = scope,
                postState = postState,
                likingState = likingState,
                api = api,
                sendTipState = sendTipState,
            )
        }
        // 评论列表错误提示
        val commentError = commentErrorState.value
        // Error wins over emptiness: a failed load shows the error item even if tops is empty, and
        // a blank or whitespace-only message counts as no error.
        if (commentError.isNotBlank()) {
            listScope.item {
                CommentErrorHint(
                    commentError = commentErrorState,
                    reload = reloadState,
                )(this)
            }
        } else if (tops.isEmpty()) {
            // Reached only with no error and no top-level comments.
            listScope.item {
                PostDetailCommentEmpty()
            }
        } else {
            // Keys from CommentIdKey let the list keep item state across deletions and reloads;
            // replies are not list entries here, and repliesOf goes to the item content.
            val itemContent = PostCommentItem(
                items = tops,
                mineId = mineId,
                repliesOf = repliesOf,
                deletingId = deletingIdState,
                replyTo = replyToState,
                pendingDelete = pendingDeleteState,
            )
            listScope.items(
                count = tops.size,
                key = ItemKeyAt(CommentIdKey, tops),
                contentType = ItemContentTypeAt(NoContentType, tops),
            ) { i -> itemContent(this, i) }
        }
    }
}
