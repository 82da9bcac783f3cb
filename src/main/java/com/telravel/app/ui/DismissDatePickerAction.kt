/*
 * Closes the date picker without touching the date or the dirty flag.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class DismissDatePickerAction(
    private val showDate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDate.value = false
    }
}
