/*
 * Three load outcomes: in progress, succeeded, or failed carrying a message.
 */
package com.telravel.app.ui

/**
 * Only the first-page load sets this state; a failed "load more" leaves it at Ok, and a failed
 * mark-all leaves it as it was.
 */
internal sealed interface NotifyState {
    data object Loading : NotifyState

    data object Ok : NotifyState

    data class Failed(
        val msg: String,
    ) : NotifyState
}
