/*
 * Draws a close icon button whose click passes onBack, the dirty flag and the confirmDiscard flag
 * to requestBack instead of calling onBack directly.
 */
package com.telravel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun BackIconButton(onBack: () -> Unit, dirty: MutableState<Boolean>, confirmDiscard: MutableState<Boolean>) {
    IconButton(onClick = { requestBack(onBack, dirty, confirmDiscard) }) { Icon(Icons.Default.Close, "关闭") }
}
