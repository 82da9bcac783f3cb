/*
 * Renders the post at a given index of items as a NearbyPostCard inside a lazy item scope; the
 * scope itself goes unused.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravel.app.data.NearbyPost

internal class NearbyPostItem(private val items: List<NearbyPost>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        NearbyPostCard(items[index])
    }
}
