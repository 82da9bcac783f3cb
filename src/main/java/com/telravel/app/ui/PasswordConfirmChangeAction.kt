/*
 * Handles edits to the confirm-password field: stores the repeat entry in password2 exactly as
 * typed and clears the error.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class PasswordConfirmChangeAction(
    private val password2: MutableState<String>,
    private val error: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        password2.value = it
        error.value = ""
    }
}
