/*
 * Click callback that puts the reply into pendingDelete, the same shared slot that top-level
 * comment deletes use.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.PostComment

/** 删除回复：记下待删除的回复。 */
internal class DeleteReplyClick(
    private val reply: PostComment,
    private val pendingDelete: MutableState<PostComment?>,
) : () -> Unit {
    override fun invoke() { pendingDelete.value = reply }
}
