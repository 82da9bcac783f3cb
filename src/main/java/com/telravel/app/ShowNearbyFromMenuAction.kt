/*
 * Menu-side twin of ShowNearbyAction; both only set showNearby to true.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState

/** 菜单「附近」入口：showNearby=true 显示附近页蒙层 */
class ShowNearbyFromMenuAction(
    private val showNearby: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showNearby.value = true
    }
}
