/*
 * Composable password-field label that reads registerMode.value during composition, so the label
 * changes when the mode toggles.
 */
package com.telravel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordLabel(
    private val registerMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // In register mode the label asks the user to set a password of at least 8 characters.
        Text(if (registerMode.value) "设置密码（至少 8 位）" else "密码")
    }
}
