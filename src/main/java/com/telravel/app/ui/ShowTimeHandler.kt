/*
 * Only sets showTime to true; nothing here ever clears it.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ShowTimeHandler(private val showTime: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTime.value = true
    }
}
