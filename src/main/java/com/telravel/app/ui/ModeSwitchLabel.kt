/*
 * Shows the mode-switch link text, which offers login while in registration mode and registration
 * otherwise.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ModeSwitchLabel(
    registerMode: MutableState<Boolean>,
) {
    Text(
        if (registerMode.value) "已有账号？去登录" else "还没有账号？注册",
    )
}
