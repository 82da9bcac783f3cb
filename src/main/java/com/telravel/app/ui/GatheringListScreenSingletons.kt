/*
 * Defines the list screen's shared RowScope composables, each emitting a single fixed Text label.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val createGatheringLabel: @Composable RowScope.() -> Unit = {
    Text("开个局")
}

/*
 * Emits the same Text as the other list-screen value, so editing one leaves the other unchanged.
 */
internal val createGatheringLabelCopy: @Composable RowScope.() -> Unit = {
    Text("开个局")
}
