/*
 * Dismisses the logout prompt by clearing its flag, without logging out.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class CancelLogoutAction(private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmLogout.value = false
    }
}
