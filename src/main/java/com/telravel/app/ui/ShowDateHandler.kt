/*
 * Only sets showDate to true; nothing here ever clears it.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ShowDateHandler(private val showDate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDate.value = true
    }
}
