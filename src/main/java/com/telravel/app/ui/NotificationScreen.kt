/*
 * Shows the signed-in user's notifications one page of 20 at a time, and tapping a notification
 * can open a post or gathering detail. Two keys drive the first-page load: the unread-only toggle
 * and a retry counter. That load replaces the list and resets paging. The "load more" footer then
 * appends later pages. Marking one item read changes local state at once and tells the server in
 * the background. Marking all read goes through the API first. After each of these changes the
 * caller is told, through onUnreadChanged, to refresh its unread count.
 */
package com.telravel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravel.app.data.ApiClient
import com.telravel.app.data.NotificationItem
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.Session
import com.telravel.app.data.humanize

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * 通知中心：拉取通知列表，点击通知按类型带着关联 id 跳到对应动态/活动详情。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationScreen(
    session: Session,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onOpenPost: (Long) -> Unit,
    onOpenGathering: (Long) -> Unit,
    onUnreadChanged: () -> Unit,
) {
    // remember has no key here, so the client is built once and stays bound to the session passed
    // on first composition.
    val api = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<NotifyState>(NotifyState.Loading) }
    val itemsState = remember { mutableStateOf<List<NotificationItem>>(emptyList()) }
    var items by itemsState
    // total is the server's count for the current filter and page is the last page loaded; e.g.
    // total 45 shows the footer after page 1 (20 items) and page 2 (40), and hides it after page 3
    // (45).
    val totalState = remember { mutableStateOf(0) }
    var total by totalState
    val pageState = remember { mutableStateOf(1) }
    var page by pageState
    val loadingMoreState = remember { mutableStateOf(false) }
    val onlyUnreadState = remember { mutableStateOf(false) }
    var onlyUnread by onlyUnreadState
    // Incremented by the retry action in ErrorBlock; changing it restarts the first-page load even
    // though nothing else changed.
    val reloadKeyState = remember { mutableStateOf(0) }
    val reloadKey by reloadKeyState
    // Holds the mark-all or load-more failure message; it is cleared when the next mark-all
    // attempt starts.
    val actionErrorState = remember { mutableStateOf("") }
    var actionError by actionErrorState
    BackHandler { onBack() }

    // Toggling onlyUnread or bumping reloadKey cancels any load in flight and fetches page 1
    // again.
    LaunchedEffect(reloadKey, onlyUnread) {
        // With no login the request is skipped and state stays Loading behind the login hand-off.
        if (!session.loggedIn) { onNeedLogin(); return@LaunchedEffect }
        state = NotifyState.Loading
        try {
            // "unread" asks the server for unread items only, and the empty string asks for all.
            val result = api.notifications(page = 1, size = 20, status = if (onlyUnread) "unread" else "")
            // The fetched list replaces the items rather than adding to them, and page returns to
            // 1, so a new filter starts paging from scratch.
            items = result.list; total = result.total; page = 1; state = NotifyState.Ok
            // 拉到列表后通知外部刷新未读数。
            onUnreadChanged()
        } catch (e: CancellationException) {
            // A load cancelled by a newer key change must end quietly instead of showing a Failed
            // message.
            throw e
        } catch (e: SessionExpired) {
            // On an expired session the screen leaves state at Loading and defers to the login
            // flow.
            onNeedLogin()
        } catch (e: Exception) {
            state = NotifyState.Failed(humanize(e, "没能加载通知"))
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (onlyUnread) "未读" else "通知", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack, content = NotificationScreenSingletons.backIcon) },
                actions = {
                    TextButton(onClick = { onlyUnread = !onlyUnread }) { Text(if (onlyUnread) "全部" else "只看未读", fontSize = 13.sp) }
                    // 只在列表非空时显示“全部已读”。
                    if (items.isNotEmpty()) {
                        // The list is changed only after the server accepts the request. An
                        // expired session goes to login, and any other failure is shown through
                        // actionError.
                        IconButton(
                            onClick = {
                                scope.launch {
                                    actionError = ""
                                    runCatching { api.markAllNotificationsRead() }
                                        .onSuccess { items = items.map { it.copy(isUnread = false, status = "read") }; onUnreadChanged() }
                                        .onFailure { if (it is SessionExpired) onNeedLogin() else actionError = humanize(it, "标记全部已读失败") }
                                }
                            },
                            content = NotificationScreenSingletons.markAllReadIcon,
                        )
                    }
                },
            )
        },
    ) { pad ->
        Column(modifier = Modifier.padding(pad).fillMaxSize()) {
            // Shown above whatever the state block renders, so a mark-all error stays visible over
            // the list.
            if (actionError.isNotBlank()) {
                Text(actionError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = pagePad, vertical = 6.dp))
            }
            when (val s = state) {
                NotifyState.Loading -> LoadingBlock("正在加载通知…")
                is NotifyState.Failed -> ErrorBlock(s.msg, onRetry = ReloadIncrementAction(reloadKeyState))
                // The empty-list text depends on the filter, so an empty unread view does not read
                // as having no notifications at all.
                NotifyState.Ok -> if (items.isEmpty()) {
                    EmptyBlock(
                        if (onlyUnread) "没有未读通知" else "还没有通知",
                        if (onlyUnread) "新的点赞、评论和关注会出现在这里。"
                        else "有人关注你、给你的动态点赞或评论时，会在这里告诉你。",
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(pagePad),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        content = NotificationListBuilder(itemsState, scope, onOpenPost, onOpenGathering, onUnreadChanged, api,
                            totalState, loadingMoreState, pageState, onlyUnreadState, actionErrorState),
                    )
                }
            }
        }
    }
}

// The API is not called here; markReadRemote does that. Already-read items return early, so the
// unread-count callback is not fired for them. The copied item keeps its id, so its LazyColumn key does not change.
internal fun markRead(
    onUnreadChanged: () -> Unit,
    itemsState: MutableState<List<NotificationItem>>,
    item: NotificationItem,
) {
    var items by itemsState
    if (!item.isUnread) return
    items = items.map { if (it.id == item.id) it.copy(isUnread = false, status = "read") else it }
    onUnreadChanged()
}

/**
 * 服务端也标为已读；失败不提示，本地那条已经显示为已读。Not cancellable: the click that starts it
 * opens the post or gathering in place of this screen, which cancels the screen's scope.
 */
internal suspend fun markReadRemote(api: ApiClient, item: NotificationItem) {
    if (!item.isUnread) return
    withContext(NonCancellable) { runCatching { api.markNotificationRead(item.id) } }
}

/** 列表底部：还有没加载的通知时显示“加载更多”。 */
@Composable
internal fun LoadMoreRow(count: Int, total: Int, loadingMore: Boolean, onLoadMore: () -> Unit) {
    if (count >= total) return
    TextButton(
        onClick = { if (!loadingMore) onLoadMore() }, enabled = !loadingMore,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(if (loadingMore) "加载中…" else "加载更多", fontSize = 14.sp) }
}

/**
 * 单条通知卡片：未读时高亮并带圆点，可跳转时在时间后提示“点击查看”。
 */
@Composable
internal fun NotificationRow(item: NotificationItem, navigable: Boolean, onClick: () -> Unit) {
    // An unread notification gets the primary container colour, a leading dot and a semibold
    // title.
    val unread = item.isUnread
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (unread) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        ),
        border = jbCardBorder(),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            if (unread) {
                Box(
                    modifier = Modifier.padding(top = 6.dp, end = 10.dp).size(8.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                )
            }
            // weight(1f) lets the text column take the width left after the optional dot.
            Column(modifier = Modifier.weight(1f)) {
                Text(item.title, fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal, style = MaterialTheme.typography.bodyLarge)
                if (item.content.isNotBlank()) {
                    Text(item.content, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                }
                val relative = relativeTime(item.createTime)
                // Blank parts are dropped before joining. A blank relative time with navigable set
                // gives just "点击查看". Both present gives "<time> · 点击查看". Neither gives an empty
                // hint, and the Text below is skipped.
                val hint = listOfNotNull(relative.takeIf { it.isNotBlank() }, "点击查看".takeIf { navigable }).joinToString(" · ")
                if (hint.isNotBlank()) {
                    Text(hint, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
    }
}

/**
 * 把通知解析成 APP 能就地落地的目标，无关联 id 或类型未知时返回 null。
 */
internal fun navTarget(item: NotificationItem): NavTarget? {
    // A relatedId of zero or less means there is nothing to open, whatever the type.
    if (item.relatedId <= 0) return null
    // Both "post_comment" and "post" open the post detail, and relatedId is used as the post id in
    // either case.
    return when (item.relatedType) {
        "post_comment", "post" -> NavTarget.Post
        "gathering" -> NavTarget.Gathering
        else -> null
    }
}
