/*
 * A zero-argument callback that increments the shared reload counter, so code watching that value
 * sees the change.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class ReloadIncrementAction(
    private val reloadState: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        reloadState.value++
    }
}
