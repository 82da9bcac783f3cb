/*
 * Callback taking a segment index: it stores the index in mineSeg and then raises showMine, with
 * no range check on the index.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState

/** 「我的」内层分段切换：记下第 index 段并显示「我的」蒙层 */
class MineSegmentChanged(
    private val mineSeg: MutableState<Int>,
    private val showMine: MutableState<Boolean>,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        mineSeg.value = index
        showMine.value = true
    }
}
