/*
 * Composable back button: an icon button with the back arrow that calls the stored callback when
 * clicked.
 */
package com.telravel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * The callback is fixed at construction, so changing it needs a new instance.
 */
internal class BackButtonContent(private val onBack: () -> Unit) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    IconButton(onClick = onBack, content = { Icon(Icons.Default.ArrowBack, contentDescription = null) })
  }
}
