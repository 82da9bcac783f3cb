/*
 * Flips the shared editing flag. Calling it twice restores the starting value.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleEditingAction(private val editing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        editing.value = !editing.value
    }
}
