/*
 * Click handler that sets the shared showDeleteInfo state to true on each call.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ShowDeleteInfo(
    private val showDeleteInfo: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showDeleteInfo.value = true
    }
}
