/*
 * Button caption that reads parsing during composition. It shows the busy text while the flag is
 * true and the idle text otherwise.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ParsingLabel(
    private val parsing: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Label() {
        Text(if (parsing.value) "正在整理…" else "整理成局")
    }
}
