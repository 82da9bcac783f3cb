/*
 * Increments tick by one per call, the same update BumpTick makes.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class BumpTickRetry(private val tick: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tick.value = tick.value + 1
    }
}
