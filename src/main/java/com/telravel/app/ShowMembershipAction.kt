/*
 * Callback that only sets showMembership to true; calling it again changes nothing.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState

/** 成员入口：拨 showMembership=true 显示成员页蒙层 */
class ShowMembershipAction(
    private val showMembership: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showMembership.value = true
    }
}
