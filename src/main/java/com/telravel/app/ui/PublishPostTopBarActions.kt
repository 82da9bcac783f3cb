/*
 * Shows the toolbar's back arrow for the post-publishing screen. Tapping it hands onBack together
 * with the shared dirty and confirmDiscard states to requestBack, so leaving follows the same rule
 * that the screen itself uses.
 */
package com.telravel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Back button; leaving goes through requestBack, which may ask before discarding edits. */
internal class PublishPostTopBarActions(
    private val onBack: () -> Unit,
    private val dirty: MutableState<Boolean>,
    private val confirmDiscard: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The arrow's only text for accessibility is the label "返回"; the click never calls onBack
        // directly.
        IconButton(
            onClick = {
                requestBack(onBack, dirty, confirmDiscard)
            },
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") },
        )
    }
}
