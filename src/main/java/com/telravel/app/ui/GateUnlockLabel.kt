/*
 * Fills a RowScope slot with a Text whose label depends on the unlocking flag fixed at
 * construction.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GateUnlockLabel(private val unlocking: Boolean) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = if (unlocking) "正在解锁…" else "解锁并打招呼"
        )
    }
}
