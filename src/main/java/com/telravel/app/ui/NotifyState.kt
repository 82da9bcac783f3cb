/*
 * Three load outcomes: in progress, succeeded, or failed carrying a message.
 */
package com.telravel.app.ui

private sealed interface NotifyState {
    data object Loading : NotifyState

    data object Ok : NotifyState

    data class Failed(
        val msg: String,
    ) : NotifyState
}
