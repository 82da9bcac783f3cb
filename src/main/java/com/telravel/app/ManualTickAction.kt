/*
 * Counter callback: invoke reads the value and writes it back plus one, so 4 becomes 5.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState

/** 手动触发：tick 自增 1 */
class ManualTickAction(
    private val manualTick: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        manualTick.value = manualTick.value + 1
    }
}
