/*
 * Click callback that sets the shared replyTo state to its top-level comment, making that comment
 * the reply target.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.PostComment

/** 回复顶层评论：把该评论设为回复对象。 */
internal class ReplyClick(
    private val comment: PostComment,
    private val replyTo: MutableState<PostComment?>,
) : () -> Unit {
    override fun invoke() { replyTo.value = comment }
}
