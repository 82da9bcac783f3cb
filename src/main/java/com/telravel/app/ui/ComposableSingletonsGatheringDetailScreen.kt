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

internal val lambda1: @Composable () -> Unit = {
    Text("聚场", fontWeight = FontWeight.Bold)
}

/**
 * Plain composable rather than RowScope, so it fits slots typed () -> Unit; the string is the
 * icon's accessibility content description, and AutoMirrored flips the arrow in right-to-left
 * layouts.
 */
internal val lambda2: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "返回",
    )
}

internal val lambda3: @Composable RowScope.() -> Unit = {
    Text("举报")
}

internal val lambda4: @Composable RowScope.() -> Unit = {
    Text("发布这场局")
}

internal val lambda5: @Composable RowScope.() -> Unit = {
    Text("开始（到场）")
}

internal val lambda6: @Composable RowScope.() -> Unit = {
    Text("成行（结束）")
}

internal val lambda7: @Composable RowScope.() -> Unit = {
    Text("取消这场局")
}

internal val lambda8: @Composable RowScope.() -> Unit = {
    Text("取消报名")
}

internal val lambda9: @Composable RowScope.() -> Unit = {
    Text("确认")
}

internal val lambda10: @Composable RowScope.() -> Unit = {
    Text("再想想")
}
