/*
 * Holds the delete label as one shared RowScope composable, suited to a button's content slot.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PostDetailScreenSingletons {
    internal val deleteLabel: @Composable (RowScope.() -> Unit) = { Text(text = "删除") }
}
