/*
 * Handles edits to the password field: stores the text untrimmed, so spaces stay in the password,
 * and clears the error.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class PasswordChangeAction(
    private val password: MutableState<String>,
    private val error: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
        error.value = ""
    }
}
