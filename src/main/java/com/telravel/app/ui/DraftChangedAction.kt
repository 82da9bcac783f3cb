/*
 * Stores each new draft text and empties sendTip, so an earlier send message disappears as soon as
 * the user types.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class DraftChangedAction(
    private val draft: MutableState<String>,
    private val sendTip: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String): Unit {
        draft.value = it
        sendTip.value = ""
    }
}
