/*
 * Keeps the chat composer's placeholder as a shared composable value, so the same instance is
 * passed on every recomposition.
 */
package com.telravel.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ChatScreenSingletons {
    val inputPlaceholder: @Composable () -> Unit = { Text("说点什么…") }
}
