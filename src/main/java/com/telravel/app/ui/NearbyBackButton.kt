/*
 * Draws a back-arrow icon button that calls the onBack callback on click; the icon is the screen's
 * shared back icon, labelled 返回.
 */
package com.telravel.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NearbyBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = NearbyScreenSingletons.backIcon
        )
    }
}
