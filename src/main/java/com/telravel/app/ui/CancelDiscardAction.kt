/*
 * Keeps editing: it only hides the discard prompt and leaves form state and navigation untouched.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class CancelDiscardAction(
    private val confirmDiscard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDiscard.value = false
    }
}
