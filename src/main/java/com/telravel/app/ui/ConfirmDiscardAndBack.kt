/*
 * Callback that hides the discard confirmation by clearing its flag, then runs the supplied back
 * action.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

private class ConfirmDiscardAndBack(
    private val onBack: () -> Unit,
    private val confirmDiscard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDiscard.value = false
        onBack()
    }
}
