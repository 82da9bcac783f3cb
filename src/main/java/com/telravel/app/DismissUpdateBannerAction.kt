/*
 * Callback that marks the update banner dismissed by setting the flag to true; nothing here resets
 * it.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState

/** 关闭更新提示条 */
class DismissUpdateBannerAction(
    private val updateBannerDismissed: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        updateBannerDismissed.value = true
    }
}
