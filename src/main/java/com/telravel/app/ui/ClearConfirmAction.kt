/*
 * Callback that resets confirmAction to an empty string, dropping any pending confirmed action
 * name.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ClearConfirmAction(
    private val confirmAction: MutableState<String>
) : () -> Unit {
    override fun invoke() { confirmAction.value = "" }
}
