/*
 * Increments tick by one each time it runs, e.g. 0 to 1.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class BumpTick(private val tick: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tick.value = tick.value + 1
    }
}
