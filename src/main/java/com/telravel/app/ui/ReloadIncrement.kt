/*
 * Wraps a reload counter as a callback that increments it.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

private class ReloadIncrement(
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        reload.value++
    }
}
