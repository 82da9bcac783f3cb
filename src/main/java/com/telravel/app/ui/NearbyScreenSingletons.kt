/*
 * Holds the nearby-people screen's fixed composable content as object-level values, so each lambda
 * is created once and the same instance is reused on every recomposition. The icons and texts are
 * constants, while several entries come from the *Text functions in NearbyScreen.kt and are
 * evaluated only once, when the object is first initialized.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object NearbyScreenSingletons {
    internal val title: @Composable (() -> Unit) = nearbyTitleText()

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and screen readers announce the
     * content description.
     */
    internal val backIcon: @Composable (() -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }

    internal val refreshIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.Refresh, contentDescription = "重新定位") }

    /**
     * The count of 50 is fixed text rather than read from the list, so it must be edited by hand
     * if the limit changes.
     */
    internal val capNotice: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "已显示 50 人（单次上限），想看得更细请到人更少的地方",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * The RowScope receiver fits a row-based slot, such as a button's content.
     */
    internal val quotaShortLabel: @Composable (RowScope.() -> Unit) = { Text(text = "额度不足") }

    internal val lockedCancelLabel: @Composable (RowScope.() -> Unit) = lockedCancelText()

    internal val lockedTitle: @Composable (() -> Unit) = lockedTitleText()

    internal val gateErrorRetryLabel: @Composable (RowScope.() -> Unit) = gateErrorRetryText()

    internal val gateErrorCloseLabel: @Composable (RowScope.() -> Unit) = gateErrorCloseText()

    internal val gateErrorTitle: @Composable (() -> Unit) = gateErrorTitleText()

    internal val checkingCancelLabel: @Composable (RowScope.() -> Unit) = checkingCancelText()

    internal val checkingTitle: @Composable (() -> Unit) = checkingTitleText()

    internal val checkingText: @Composable (() -> Unit) = { Text(text = "正在确认你能不能直接和 TA 打招呼。") }
}
