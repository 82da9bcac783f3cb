/*
 * Confirms a date picker by storing the chosen day as text, flagging the edit and closing the
 * picker.
 */
package com.telravel.app.ui

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.ZoneOffset

internal class DatePickerConfirmAction(
    private val state: DatePickerState,
    private val date: MutableState<String>,
    private val dirty: MutableState<Boolean>,
    private val showDate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.selectedDateMillis?.let {
            // The millis are read in UTC, giving yyyy-MM-dd text; with no selection, date and
            // dirty stay untouched.
            date.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()
            dirty.value = true
        }
        showDate.value = false
    }
}
