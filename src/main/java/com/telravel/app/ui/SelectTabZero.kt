/*
 * Selects the first tab by setting tab to 0 when invoked.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class SelectTabZero(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tab.value = 0
    }
}
