/*
 * Page-state blocks shared by the list and detail screens: loading, error with retry, empty with an
 * optional action, the thin card border, and the pull-to-refresh container whose scroll and fling
 * steps live in PullRefreshPreScroll, PullRefreshPostScroll and PullRefreshPreFling.
 */
package com.telravel.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** 加载中：转圈 + 一行说明 */
@Composable
fun LoadingBlock(text: String = "加载中…") {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.5.dp)
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** 出错：错误文案 + 重试 */
@Composable
fun ErrorBlock(message: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = pagePad, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        OutlinedButton(onClick = onRetry) { Text("重试") }
    }
}

/** 空状态：标题 + 提示，可带一个动作按钮 */
@Composable
fun EmptyBlock(title: String, hint: String = "", actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = pagePad, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.s),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        // isNotBlank drops a whitespace-only hint as well as an empty one.
        if (hint.isNotBlank()) {
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
        // The button appears only when both a label and an action are given; either one alone
        // shows just the title and hint.
        if (actionLabel != null && onAction != null) OutlinedButton(onClick = onAction) { Text(actionLabel) }
    }
}

/** 卡片细描边 */
@Composable
fun jbCardBorder(): BorderStroke = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)

/**
 * 下拉刷新容器：列表在顶部继续下拉时内容随手下移，松手超过阈值即刷新，刷新完回弹。
 * 阈值以下松手直接回弹。
 */
@Composable
fun JbPullRefresh(onRefresh: suspend () -> Unit, content: @Composable () -> Unit) {
    // Lets the non-suspending scroll callbacks start the offset updates as coroutines.
    val scope = rememberCoroutineScope()
    // The connection is remembered once, so it reads onRefresh through this holder to call the
    // latest lambda rather than the first.
    val currentRefresh = rememberUpdatedState(onRefresh)
    val refreshing = remember { mutableStateOf(false) }
    // Current pull distance in pixels; the content is shifted down by it, and 0 means not pulled.
    val offsetY = remember { Animatable(0f) }
    // 64dp in pixels, e.g. 168 px at density 2.625.
    val threshold = with(LocalDensity.current) { 64.dp.toPx() }
    val connection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Pulling back up first shrinks the pull offset before the list scrolls.
                if (available.y >= 0f || offsetY.value <= 0f) return Offset.Zero
                // Consumes at most the current offset: an offset of 40 and a -100 px upward scroll
                // give -40 here, leaving -60 for the list.
                val before = offsetY.value
                // before is read ahead of the launch, so the consumed amount reflects the offset
                // as this scroll began.
                scope.launch { snapOffsetBeforeScroll(offsetY, available) }
                return Offset(0f, (-before).coerceAtLeast(available.y))
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // What the list could not use at its top becomes pull distance, at half speed.
                if (available.y <= 0f || refreshing.value || source != NestedScrollSource.UserInput) return Offset.Zero
                // Example: 100 px the list left unused adds 50 px of offset, yet all 100 px are
                // reported consumed.
                scope.launch { snapOffsetAfterScroll(offsetY, offsetY.value + available.y / 2) }
                return Offset(0f, available.y)
            }

            /**
             * Runs on release: with no pull, or with a refresh under way, the fling passes through
             * untouched.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (refreshing.value || offsetY.value <= 0f) return Velocity.Zero
                // With a 168 px threshold the offset must reach 168, which at half speed takes 336
                // px of leftover drag; less springs back to 0.
                if (offsetY.value >= threshold) {
                    // refreshing is set before finishPullRefresh runs, so onPostScroll stops
                    // adding pull and a second release cannot start another refresh.
                    refreshing.value = true
                    finishPullRefresh(currentRefresh, refreshing, offsetY)
                } else {
                    offsetY.animateTo(0f)
                }
                // Returning the whole velocity consumes the fling, so the list does not fling
                // after a pull is released.
                return available
            }
        }
    }
    Box(Modifier.fillMaxSize().nestedScroll(connection)) {
        // The lambda form of offset reads offsetY during placement, so pulling moves the content
        // without recomposing it.
        Box(Modifier.offset { IntOffset(0, offsetY.value.roundToInt()) }) { content() }
        // The spinner shows during the drag and for the whole refresh.
        if (refreshing.value || offsetY.value > 0f) {
            CircularProgressIndicator(
                Modifier.align(Alignment.TopCenter).padding(top = 12.dp).size(24.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}
