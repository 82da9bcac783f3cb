/*
 * When invoked, passes the key "cancel-gathering" to setConfirmAction with the shared
 * confirmAction state.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class CancelGatheringConfirm(
    private val confirmAction: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setConfirmAction(confirmAction, "cancel-gathering")
    }
}
