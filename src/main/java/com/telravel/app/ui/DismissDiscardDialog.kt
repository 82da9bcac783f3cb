/*
 * Callback that hides the discard confirmation by clearing its flag, without going back.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class DismissDiscardDialog(
    private val confirmDiscard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDiscard.value = false
    }
}
