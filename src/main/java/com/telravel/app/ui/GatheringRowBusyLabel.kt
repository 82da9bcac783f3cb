/*
 * Composable row content for a publish button whose label is chosen once from the busy flag given
 * at construction.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GatheringRowBusyLabel(private val busy: Boolean) {
  @Composable
  operator fun invoke(scope: RowScope) {
    Text(text = if (busy) "发布中…" else "发布")
  }
}
