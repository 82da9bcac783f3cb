/*
 * Draws a back-arrow icon button that calls the onBack callback on click; the icon has a null
 * content description, so it gives no label of its own.
 */
package com.telravel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class NearbyBackButton(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
        )
    }
}
