/*
 * Cancels reply mode by clearing replyTo, which also switches the input placeholder back to its
 * default text.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

import com.telravel.app.data.PostComment

internal class ClearReplyAction(
    private val replyTo: MutableState<PostComment?>,
) : () -> Unit {
    override fun invoke(): Unit {
        replyTo.value = null
    }
}
