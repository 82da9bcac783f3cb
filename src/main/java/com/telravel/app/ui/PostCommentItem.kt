/*
 * Draws one LazyColumn entry: the top-level comment at the given index, followed by its replies
 * indented 34 dp. Replies are looked up by the parent's id through repliesOf. Every row goes to
 * CommentRow with a mine flag, a deleting flag and remembered callbacks. Those callbacks write to
 * the shared replyTo and pendingDelete states.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravel.app.data.PostComment

/** 单条顶层评论及其缩进显示的回复，作为 LazyColumn 的一个列表项。 */
class PostCommentItem(
    private val items: List<PostComment>,
    private val mineId: Long,
    private val repliesOf: (Long) -> List<PostComment>,
    private val deletingId: MutableState<Long?>,
    private val replyTo: MutableState<PostComment?>,
    private val pendingDelete: MutableState<PostComment?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val child = items[index]
        Column(
            Modifier.fillMaxWidth().padding(top = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A mineId of zero or less means there is no known current user, so nothing is marked
            // as mine. For example, mineId 0 and userId 0 give false.
            val mine = mineId > 0 && child.userId == mineId
            // Only the row whose id equals deletingId is marked as deleting, and a null deletingId
            // marks none.
            val deleting = deletingId.value == child.id
            // The callbacks are keyed on the comment, so a different comment at this index gets
            // fresh ones instead of stale ones.
            val replyFn = remember(child) { ReplyClick(child, replyTo) }
            val deleteFn = remember(child) { DeleteClick(child, pendingDelete) }
            CommentRow(child, mine, deleting, isReply = false, replyFn, deleteFn)
            repliesOf(child.id).forEach { reply ->
                Row(Modifier.padding(start = 34.dp, top = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    val replyMine = mineId > 0 && reply.userId == mineId
                    val replyDeleting = deletingId.value == reply.id
                    val replyToReplyFn = remember(reply) { ReplyToReplyClick(reply, replyTo) }
                    val deleteReplyFn = remember(reply) { DeleteReplyClick(reply, pendingDelete) }
                    CommentRow(reply, replyMine, replyDeleting, isReply = true, replyToReplyFn, deleteReplyFn)
                }
            }
        }
    }
}
