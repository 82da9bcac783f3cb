/*
 * Closes the time picker, leaving the stored time and the dirty flag unchanged.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class DismissTimePickerAction(
    private val showTime: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showTime.value = false
    }
}
