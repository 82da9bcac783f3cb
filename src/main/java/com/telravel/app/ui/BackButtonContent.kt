/*
 * Composable for a top-bar back button: an arrow icon inside an IconButton that calls onBack on
 * every tap.
 */
package com.telravel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackButtonContent(onBack: () -> Unit) {
    // The string is the icon's content description, which accessibility services read out.
    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "回") }
}
