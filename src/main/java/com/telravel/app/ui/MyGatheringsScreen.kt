/*
 * Shows the signed-in user's two gathering lists, the ones they organised and the ones they
 * registered for, switched by a two-tab row. A LaunchedEffect keyed on a reload counter fetches
 * both lists through one ApiClient, and bumping that counter is how retry and a successful publish
 * refresh the data. publishNow sends a publish request in the screen's coroutine scope.
 * publishingId acts as a single in-flight guard and also drives the spinner on the matching row.
 * GatheringRow renders each entry, and StatusChip maps the raw status string to a label and
 * colour.
 */
package com.telravel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ==================== 我发起的 / 我报名的 ====================

/** 个人中心"我发起的局"/"我报名的局"，两段 TabRow 切换 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyGatheringsScreen(
    session: Session, onBack: () -> Unit,
    onOpen: (Long) -> Unit, onEdit: (Long) -> Unit, onCreate: () -> Unit,
    onNeedLogin: () -> Unit, initialSeg: Int = 0, onSegChange: (Int) -> Unit = NoOpIntHandler
) {
    // Created once from the first session passed in and reused across recompositions.
    val client = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()
    // Saveable, so the tab survives recreation; keying on initialSeg resets it when the caller
    // passes a different starting tab.
    val segState = rememberSaveable(initialSeg) {
        mutableStateOf(initialSeg)
    }
    var seg by segState
    // The lists use plain remember, so they are lost on recreation and refetched by the effect.
    val mineState = remember {
        mutableStateOf<List<Gathering>>(emptyList())
    }
    var mine by mineState
    val joinedState = remember {
        mutableStateOf<List<Gathering>>(emptyList())
    }
    var joined by joinedState
    // Starts true so the first frame shows the spinner instead of a misleading empty state.
    var loading by remember {
        mutableStateOf(true)
    }
    var error by remember {
        mutableStateOf("")
    }
    // Each increment restarts the load effect and cancels a load that is still running.
    val reloadState = remember {
        mutableStateOf(0)
    }
    var reload by reloadState
    // 0 means no publish in flight; the guard in publishNow treats any positive id as busy.
    val publishingIdState = remember {
        mutableStateOf(0L)
    }
    // Holds a publish failure shown as a small line, separate from the full-screen load error.
    val tipState = remember {
        mutableStateOf("")
    }
    var tip by tipState

    BackHandler { onBack() }

    LaunchedEffect(reload) {
        // When logged out it hands off to login and leaves loading true, so the spinner stays up.
        if (!session.loggedIn) {
            onNeedLogin()
            return@LaunchedEffect
        }
        loading = true
        error = ""

        // 两个 tab 数据彼此独立，分别加载；任一个会话过期都触发重新登录
        var msg = ""
        try {
            // On failure, mine keeps whatever the last successful load put there.
            mine = client.myGatherings()
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            // Rethrown so the generic catch below cannot swallow cancellation caused by a new
            // reload value or by leaving the screen.
            throw e
        } catch (e: SessionExpired) {
            // Returns at once, which skips the second request and leaves loading true.
            onNeedLogin(); return@LaunchedEffect
        } catch (e: Exception) {
            msg = humanize(e, "我发起的局加载失败")
        }
        try {
            joined = client.myRegistrations()
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            onNeedLogin(); return@LaunchedEffect
        } catch (e: Exception) {
            // Only the first failure's message is kept, so if both fail the "mine" message is
            // shown.
            if (msg.isBlank()) msg = humanize(e, "我报名的局加载失败")
        }
        // 两个都失败才整屏报错；任一有数据都正常展示
        error = if (mine.isEmpty() && joined.isEmpty()) msg else ""
        loading = false
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("我的局") },
            navigationIcon = { BackButtonContent(onBack) },
            actions = { CreateButtonContent(onCreate)(this) })
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // Switching tabs only changes seg and never refetches; both lists are already in
            // memory.
            TabRow(selectedTabIndex = seg) { SegmentTabsContent(segState, onSegChange, mineState, joinedState)() }
            // Shown above whatever content state follows, including while loading.
            if (tip.isNotBlank()) Text(
                tip, Modifier.padding(horizontal = pagePad, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall
            )
            // Loading takes priority over error, and error over the tab content.
            when {
                loading -> LoadingBlock()
                error.isNotBlank() -> ErrorBlock(error, onRetry = { reload++ })
                seg == 0 -> if (mine.isEmpty()) EmptyState(
                    "还没开过局", "说一句就行：周末晚上，哪座城，约几个人",
                    actionLabel = "开个局", onAction = onCreate
                ) else LazyColumn(
                    Modifier.fillMaxSize(), contentPadding = PaddingValues(pagePad),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keys must be unique; a duplicate id in the list makes LazyColumn throw.
                    MineItemsBlock(mineState, onOpen, onEdit, publishingIdState, scope, tipState, client, onNeedLogin, reloadState)(this)
                }
                else -> if (joined.isEmpty()) EmptyState(
                    "还没报名过局", "去看看附近有谁要出门", null, null
                ) else LazyColumn(
                    Modifier.fillMaxSize(), contentPadding = PaddingValues(pagePad),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Registered rows are read-only: the card click opens the detail, and onEdit and
                    // onPublish are never reached because editable is false.
                    JoinedItemsBlock(joinedState, onOpen)(this)
                }
            }
        }
    }
}

/** 把草稿上架；成功后刷新两个列表并打开它的详情。publishingId 同时是防重入和行内转圈的依据。 */
internal fun publishNow(
    scope: CoroutineScope, publishingIdState: MutableState<Long>, tipState: MutableState<String>, client: ApiClient,
    onOpen: (Long) -> Unit, onNeedLogin: () -> Unit, reloadState: MutableState<Int>, id: Long
) {
    var publishingId by publishingIdState
    var tip by tipState
    var reload by reloadState
    // Drops taps while any row is publishing.
    if (publishingId > 0) return
    publishingId = id
    tip = ""
    // The scope is cancelled when the screen leaves composition; the finally block still runs
    // then.
    scope.launch {
        try {
            client.publishGathering(id)
            // Refreshes both lists, then navigates to the published gathering's detail.
            reload++
            onOpen(id)
        } catch (e: SessionExpired) {
            onNeedLogin()
        } catch (e: Exception) {
            tip = humanize(e, "发布失败，稍后再试")
        } finally {
            // Runs on success, failure and cancellation alike, so the row buttons are always
            // re-enabled.
            publishingId = 0
        }
    }
}

/** 标题 + 引导句 + 可选行动按钮 */
@Composable
private fun EmptyState(title: String, hint: String, actionLabel: String?, onAction: (() -> Unit)?) {
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(
            hint, Modifier.padding(top = 8.dp, bottom = 16.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall
        )
        // The button appears only when both a label and a callback are given; the registered tab
        // passes nulls.
        if (actionLabel != null && onAction != null) Button(onClick = onAction) { Text(actionLabel) }
    }
}

/** 局条目：左上状态 chip + 标题 + 时间/地点；"我发起的"tab 下可改期/取消 + 发布 */
@Composable
internal fun GatheringRow(
    g: Gathering, busy: Boolean, editable: Boolean,
    onOpen: () -> Unit, onEdit: () -> Unit, onPublish: () -> Unit
) {
    // Own gatherings open the edit flow on tap, and others open the detail.
    Card(
        Modifier.fillMaxWidth().clickable(onClick = if (editable) onEdit else onOpen),
        shape = RoundedCornerShape(cardRadius),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = jbCardBorder()
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp))
        {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusChip(g.status)
                // The weight gives the title the remaining width so it ellipsizes while the chip
                // keeps its size.
                Text(
                    g.title, Modifier.padding(start = 8.dp).weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium
                )
            }
            // A "yyyy-MM-ddTHH:mm:ss" value becomes "yyyy-MM-dd HH:mm" by keeping the first 16
            // characters; shorter strings are kept whole.
            val time = g.startTime.replace("T", " ").take(16)
            // Blank parts are dropped, so a city with no location shows the city alone with no
            // dangling separator.
            val loc = listOf(
                g.city,
                g.location
            ).filter { it.isNotBlank() }.joinToString(" · ")
            // Joined with a full-width space; if time and place are both blank, the line is empty.
            Text(
                listOf(time, loc).filter { it.isNotBlank() }.joinToString("　"),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall
            )
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth())
            {
                // Counts are shown as stored, without clamping or checks.
                Text(
                    "${g.joinedCount}/${g.maxParticipants} 人", Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelMedium
                )
                if (editable) {
                    // Both actions are disabled while this row's publish is running.
                    TextButton(onClick = onEdit, enabled = !busy) { Text("改期/取消") }
                    Button(onClick = onPublish, enabled = !busy) {
                        // The spinner replaces the label so the button keeps roughly the same
                        // size.
                        if (busy) CircularProgressIndicator(
                            Modifier.padding(2.dp).size(16.dp),
                            strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary
                        )
                        else Text("发布")
                    }
                }
            }
        }
    }
}

@Composable
private fun StatusChip(status: String) {
    // Unknown statuses show their raw text in the outline colour, and a blank status shows "未知".
    val (label, color) = when (status) {
        "completed" -> "已结束" to MaterialTheme.colorScheme.outline
        "in_progress" -> "进行中" to MaterialTheme.colorScheme.primary
        "draft" -> "草稿" to MaterialTheme.colorScheme.error
        "cancelled" -> "已取消" to MaterialTheme.colorScheme.outline
        "published" -> "已发布" to MaterialTheme.colorScheme.primary
        else -> (status.ifBlank { "未知" }) to MaterialTheme.colorScheme.outline
    }
    // A background of the same colour at 12% alpha with a 50 percent corner radius forms a pill.
    Box(
        Modifier.background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(
            label, color = color, style = MaterialTheme.typography.labelSmall
        )
    }
}
