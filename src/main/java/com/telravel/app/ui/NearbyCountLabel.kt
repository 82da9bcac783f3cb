/*
 * Renders a small outline-coloured label in which only the size of the given list varies; the
 * users in the list are never read.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravel.app.data.NearbyUser

@Composable
internal fun NearbyCountLabel(near: List<NearbyUser>) {
    // An empty list still renders the label, with zero as the count.
    Text(
        "5 公里内还有 ${near.size} 人，以下是更远的",
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.outline,
        modifier = Modifier.padding(top = 6.dp),
    )
}
