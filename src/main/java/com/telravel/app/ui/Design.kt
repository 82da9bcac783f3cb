/*
 * Shared Compose building blocks for pages: full-width cards, category cover placeholders,
 * overlapping avatar dots, selectable pills, page headings and small cover tags. Every piece reads
 * colours and text styles from the current MaterialTheme, so they follow the active colour scheme.
 * None of them keeps state. Callers own the selection flags, counts and click handlers and pass
 * them in on each recomposition.
 */
package com.telravel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ════════════════════════════════════════════════════════════════════════
// 设计系统 —— 全页面共享的基础件
// ════════════════════════════════════════════════════════════════════════

/** 卡片：surface 底 + 0 阴影，可选点击 */
@Composable
fun JbCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    padding: Dp = Space.m,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first and fillMaxWidth is always appended, so a card always
    // spans the available width.
    val base = modifier.fillMaxWidth()
    // The clickable modifier is attached only when a handler is given, so display-only cards get
    // no click semantics or ripple.
    val clickableModifier = if (onClick != null) base.clickable(onClick = onClick) else base
    Card(
        modifier = clickableModifier,
        shape = RoundedCornerShape(radiusCard),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // The padding sits inside the card, so content is inset from the rounded edge.
        Box(Modifier.padding(padding)) { content() }
    }
}

/**
 * 封面底色块 —— 每个分类一套同色系配色：底色 + 圆形 + 圆角条，
 *   统一圆角填满封面底；shape 可自定。
 */
@Composable
fun CoverBlock(category: String, modifier: Modifier = Modifier, shape: RoundedCornerShape? = null) {
    // Kotlin's uppercase() is locale-invariant, so "travel" and "Travel" pick the same tone. Any
    // unknown or empty category falls through to the else tone.
    val s = when (category.uppercase()) {
        "TRAVEL" -> CoverTone(Color(0xFFE3E7DA), Color(0xFFD2D8C4), Color(0xFFC2CAAD)) // 旅行
        "MEAL" -> CoverTone(Color(0xFFE7E1D1), Color(0xFFD9D1BC), Color(0xFFCFC5AC)) // 美食
        "MOVIE" -> CoverTone(Color(0xFFDDE0E6), Color(0xFFCBD0D9), Color(0xFFBCC2CD)) // 电影
        "SPORT" -> CoverTone(Color(0xFFDDE6D9), Color(0xFFC9D8C3), Color(0xFFB7CFBB)) // 运动
        else -> CoverTone(Color(0xFFE4E6DE), Color(0xFFD5D8CD), Color(0xFFC6CABD)) // 综合
    }
    // Clipping happens before the background so the fill follows the shape. The size comes
    // entirely from the caller's modifier.
    Box(
        modifier
            .clip(shape ?: RoundedCornerShape(radiusBlock))
            .background(s.base),
    ) {
        // The circle spans 26–80dp horizontally and the bar starts at 74dp, so they overlap by
        // 6dp. Both shapes sit at fixed offsets from the top-left corner.
        Box(Modifier.padding(start = 26.dp, top = 22.dp).size(54.dp).clip(CircleShape).background(s.mid))
        Box(
            Modifier.padding(start = 74.dp, top = 34.dp).size(width = 66.dp, height = 30.dp)
                .clip(RoundedCornerShape(8.dp)).background(s.deep),
        )
    }
}

/** 参与者小头像叠排：最多叠 3 个。*/
@Composable
fun AvatarStack(count: Int, size: Dp = 20.dp) {
    // A negative count draws nothing, and anything above 3 draws three. Zero returns before
    // emitting any layout.
    val shown = count.coerceIn(0, 3)
    if (shown == 0) return
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Each dot shifts 6dp further left. The Row still measures unshifted widths, so trailing
        // space remains. The alpha steps down: i=0 gives 0.45, i=1 gives 0.25+0.2·0.82≈0.414, and
        // i=2 gives ≈0.378.
        repeat(shown) { i ->
            Box(
                Modifier
                    .offset(x = (-6).dp * i)
                    .size(size)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.25f + 0.2f * (1f - i * 0.18f))),
            )
        }
    }
}

/** 胶囊：选中=onBackground 底 + background 字 ｜ 未选=surface 底 + onSurfaceVariant 字。*/
@Composable
fun JbPill(text: String, selected: Boolean, onClick: () -> Unit) {
    // Selection swaps foreground and background roles, so a selected pill appears inverted against
    // the page.
    val bg = if (selected) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.surface
    val fg = if (selected) MaterialTheme.colorScheme.background else MaterialTheme.colorScheme.onSurfaceVariant
    // RoundedCornerShape(50) means 50 percent, which gives fully round ends. Clipping before
    // clickable keeps the ripple inside the pill, and padding after clickable makes the whole pill
    // tappable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.m, vertical = 6.dp),
    ) {
        Text(text, color = fg, style = MaterialTheme.typography.labelLarge)
    }
}

/** 页面标题组件：眉注/标题/副标题统一排版 */
@Composable
fun PageTitle(eyebrow: String, title: String, subtitle: String = "") {
    Column(Modifier.fillMaxWidth()) {
        // A blank eyebrow is skipped entirely.
        if (eyebrow.isNotBlank()) Text(eyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // When the eyebrow is blank, the title's top padding drops to 0dp, so no empty gap appears
        // above it.
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.displaySmall, modifier = Modifier.padding(top = if (eyebrow.isBlank()) 0.dp else Space.xs))
        if (subtitle.isNotBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = Space.xs))
    }
}

/** 封面小标签：dark=onBackground 底 + background 字 ｜ 否则 background 底 + onBackground 字 */
@Composable
fun OverlayTag(text: String, dark: Boolean) {
    // The slight transparency lets the cover show faintly through the tag.
    val bg = if (dark) MaterialTheme.colorScheme.onBackground.copy(alpha = 0.92f) else MaterialTheme.colorScheme.background.copy(alpha = 0.94f)
    val fg = if (dark) MaterialTheme.colorScheme.background else MaterialTheme.colorScheme.onBackground
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = Space.s, vertical = 3.dp),
    ) { Text(text, color = fg, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium) }
}
