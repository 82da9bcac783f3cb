/*
 * Callback that sets showNotifications to true; it never resets it to false.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState

class ShowNotificationsAction(
    private val showNotifications: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showNotifications.value = true
    }
}
