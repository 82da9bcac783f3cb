/*
 * A composable slot object that draws a back-arrow icon button and forwards every click to the
 * onBack callback it was built with.
 */
package com.telravel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class MembershipBackIcon(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The AutoMirrored arrow flips direction in right-to-left layouts.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
    }
}
