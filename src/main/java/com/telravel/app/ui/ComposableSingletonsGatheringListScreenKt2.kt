/*
 * Emits the same Text as the other list-screen value, so editing one leaves the other unchanged.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ComposableSingletonsGatheringListScreenKt2: @Composable RowScope.() -> Unit = {
    Text("开个局")
}
