/*
 * Handles edits to the sentence field. Accepted text replaces sentenceState, clears any tip and
 * marks the form dirty.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class PublishGatheringSentenceChange(
    private val sentenceState: MutableState<String>,
    private val tipState: MutableState<String>,
    private val dirtyState: MutableState<Boolean>,
) : Function1<String, Unit> {
    // Input longer than 500 characters is ignored.
    override operator fun invoke(it: String) {
        // A string of exactly 500 characters is still accepted; rejected input leaves all three
        // states untouched.
        if (it.length <= 500) {
            sentenceState.value = it
            tipState.value = ""
            dirtyState.value = true
        }
    }
}
