/*
 * Handles each edit of the post text, keeping the content, tip and dirty states in step.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

/** Content field change: stores the text, clears the tip and marks the post as edited. */
internal class PostContentChangeHandler(
    private val content: MutableState<String>,
    private val tip: MutableState<String>,
    private val dirty: MutableState<Boolean>,
) : (String) -> Unit {
    /**
     * Even deleting all the text sets dirty, so an emptied field still counts as edited.
     */
    override fun invoke(it: String) { content.value = it; tip.value = ""; dirty.value = true }
}
