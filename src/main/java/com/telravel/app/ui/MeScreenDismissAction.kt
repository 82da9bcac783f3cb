/*
 * A callback that sets the shared delete-info state to false and does nothing else.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class MeScreenDismissAction(private val showDeleteInfo: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteInfo.value = false
    }
}
