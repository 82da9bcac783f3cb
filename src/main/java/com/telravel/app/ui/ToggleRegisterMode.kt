/*
 * Flips between login and registration mode and clears both password fields and the error message,
 * so nothing typed in one mode carries over.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ToggleRegisterMode(
    private val registerMode: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val password2: MutableState<String>,
    private val error: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        registerMode.value = !registerMode.value
        password.value = ""
        password2.value = ""
        error.value = ""
    }
}
