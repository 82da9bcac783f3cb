/*
 * Defines one shared RowScope composable that emits a single fixed Text label.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ComposableSingletonsGatheringListScreenKt1: @Composable RowScope.() -> Unit = {
    Text("开个局")
}
