/*
 * Picks the comment input's placeholder from replyTo: a general prompt when it is null, and a
 * reply prompt when a comment is targeted.
 */
package com.telravel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.telravel.app.data.PostComment

internal class ReplyPlaceholderText(
    private val replyTo: MutableState<PostComment?>,
) {
    @Composable
    operator fun invoke() {
        Text(text = if (replyTo.value == null) "说点什么…" else "回复 TA…")
    }
}
