/*
 * Accepts discarding edits: it hides the discard prompt before calling onBack, so the prompt is
 * not left showing.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ConfirmBackAction(
    private val onBack: () -> Unit,
    private val confirmDiscard: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDiscard.value = false
        onBack()
    }
}
