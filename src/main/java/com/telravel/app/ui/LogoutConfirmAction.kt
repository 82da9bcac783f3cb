/*
 * Confirms logout: clears the prompt flag first so the prompt closes, then runs onLogout.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class LogoutConfirmAction(
    private val onLogout: () -> Unit,
    private val confirmLogout: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
        onLogout()
    }
}
