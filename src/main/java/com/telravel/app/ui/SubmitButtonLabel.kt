/*
 * Renders the submit button text from two shared flags. While busy it shows a progress label for
 * the current mode, and otherwise it shows that mode's action label.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SubmitButtonLabel(
    busy: MutableState<Boolean>,
    registerMode: MutableState<Boolean>,
) {
    Text(
        if (busy.value) {
            if (registerMode.value) "注册中…" else "登录中…"
        } else {
            if (registerMode.value) "注册并登录" else "登录"
        },
    )
}
