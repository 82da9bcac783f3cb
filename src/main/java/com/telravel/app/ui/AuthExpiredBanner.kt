/*
 * Draws a full-width, rounded, error-colored bar with an expiry message and a relogin label, and
 * calls onRelogin when tapped anywhere on it. It keeps no state; callers show or hide it through
 * visible.
 */
package com.telravel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ┌────────────────────────────────────────────────────────────┐
// │ 登录过期提示条                                              │
// │                                                            │
// │ 错误容器色条 + "登录已过期 · 重新登录后可正常使用"，          │
// │ 点按触发 onRelogin。                                        │
// │                                                            │
// │ visible=false 时不渲染任何内容。                             │
// └────────────────────────────────────────────────────────────┘
@Composable
fun AuthExpiredBanner(
    visible: Boolean,
    onRelogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning early emits nothing, so a hidden banner takes no layout space instead of leaving
    // an empty bar.
    if (!visible) return
    // Modifier order matters: the first padding acts as an outer margin; clip, background and
    // clickable then share the rounded shape, so the ripple and touch area stop at the corners;
    // the last padding insets the content inside the colored area.
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = pagePad, vertical = Space.s)
            .clip(RoundedCornerShape(radiusBlock))
            .background(MaterialTheme.colorScheme.errorContainer)
            .clickable(onClick = onRelogin)
            .semantics { contentDescription = "登录已过期，点按重新登录" }
            .padding(start = Space.m, end = Space.m, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        // weight(1f) gives this text all the width left after the label, which pushes the label to
        // the end.
        Text(
            "登录已过期 · 重新登录后可正常使用",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
        )
        Text(
            "重新登录",
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
