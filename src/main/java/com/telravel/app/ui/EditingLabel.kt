/*
 * Caption that reads the editing flag during composition. It shows the collapse text while editing
 * is true and the edit prompt otherwise.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class EditingLabel(
    private val editing: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (editing.value) {
                "收起"
            } else {
                "改一下"
            },
        )
    }
}
