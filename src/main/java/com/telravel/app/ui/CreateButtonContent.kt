/*
 * Row-scoped composable content that draws an add icon button and runs the stored create callback
 * when it is clicked.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class CreateButtonContent(private val onCreate: () -> Unit) {
  @Composable
  operator fun invoke(scope: RowScope) {
    IconButton(onClick = onCreate, content = { Icon(Icons.Default.Add, contentDescription = null) })
  }
}
