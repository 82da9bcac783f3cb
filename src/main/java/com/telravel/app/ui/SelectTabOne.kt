/*
 * Selects the second tab by setting tab to 1 when invoked.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class SelectTabOne(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tab.value = 1
    }
}
