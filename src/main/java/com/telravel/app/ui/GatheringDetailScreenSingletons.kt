/*
 * Holds fixed composable content for the gathering detail screen as top-level values, so each icon
 * or label is one shared lambda instance that is not rebuilt on every call. Most are RowScope
 * extensions, matching the row content slot of Material3 buttons, and each emits a single Text
 * label.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val detailTitle: @Composable () -> Unit = {
    Text("聚场", fontWeight = FontWeight.Bold)
}

/**
 * Plain composable rather than RowScope, so it fits slots typed () -> Unit; the string is the
 * icon's accessibility content description, and AutoMirrored flips the arrow in right-to-left
 * layouts.
 */
internal val detailBackIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "返回",
    )
}

internal val detailReportLabel: @Composable RowScope.() -> Unit = {
    Text("举报")
}

internal val publishDraftLabel: @Composable RowScope.() -> Unit = {
    Text("发布这场局")
}

internal val startGatheringLabel: @Composable RowScope.() -> Unit = {
    Text("开始（到场）")
}

internal val completeGatheringLabel: @Composable RowScope.() -> Unit = {
    Text("成行（结束）")
}

internal val cancelGatheringLabel: @Composable RowScope.() -> Unit = {
    Text("取消这场局")
}

internal val cancelRegistrationLabel: @Composable RowScope.() -> Unit = {
    Text("取消报名")
}

internal val confirmCancelLabel: @Composable RowScope.() -> Unit = {
    Text("确认")
}

internal val reconsiderLabel: @Composable RowScope.() -> Unit = {
    Text("再想想")
}
