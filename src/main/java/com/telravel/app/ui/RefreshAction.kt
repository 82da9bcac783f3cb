/*
 * Flags a manual refresh, then increments tick by one, e.g. from 3 to 4.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class RefreshAction(private val manualRefresh: MutableState<Boolean>, private val tick: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        manualRefresh.value = true
        tick.value = tick.value + 1
    }
}
