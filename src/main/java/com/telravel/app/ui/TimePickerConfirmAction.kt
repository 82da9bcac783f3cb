/*
 * Confirms a time picker by writing hour and minute as zero-padded text, so 9 and 5 become 09:05,
 * marking the form dirty and closing the picker.
 */
package com.telravel.app.ui

import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState

internal class TimePickerConfirmAction(
    private val state: TimePickerState,
    private val time: MutableState<String>,
    private val dirty: MutableState<Boolean>,
    private val showTime: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        time.value = String.format("%02d:%02d", state.hour, state.minute)
        dirty.value = true
        showTime.value = false
    }
}
