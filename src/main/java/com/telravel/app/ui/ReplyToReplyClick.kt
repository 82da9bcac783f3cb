/*
 * Click callback that sets the shared replyTo state to this reply, so the next reply answers the
 * reply itself.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.PostComment

/** 回复某条回复：把该回复设为回复对象。 */
internal class ReplyToReplyClick(
    private val reply: PostComment,
    private val replyTo: MutableState<PostComment?>,
) : () -> Unit {
    override fun invoke() { replyTo.value = reply }
}
