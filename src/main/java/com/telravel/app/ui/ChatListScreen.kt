/*
 * Shows the signed-in user's private conversations and group chats as two tabs, both loaded
 * through ApiClient. One LaunchedEffect fetches both lists whenever the session token changes or
 * reloadKey is bumped, and writes them into state that the tab labels, row lists and the loading,
 * error and empty blocks all read. If either request reports SessionExpired, control goes to
 * onNeedLogin and that load stops. A load error is shown only when both lists are empty; tapping a
 * row passes its id and display name to onOpenPeer or onOpenGroup.
 */
package com.telravel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Conversation
import com.telravel.app.data.GroupChat
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.chatPreview
import com.telravel.app.data.humanize
import kotlinx.coroutines.CancellationException

@Composable
fun ChatListScreen(
    session: Session,
    onOpenPeer: (peerId: Long, name: String) -> Unit,
    onOpenGroup: (groupId: Long, name: String) -> Unit,
    onNeedLogin: () -> Unit,
) {
    // Created once when this screen enters composition and reused by every later load, including
    // retries.
    val client = remember { ApiClient(session) }
    // 0 = 私信, 1 = 局群
    var seg by rememberSaveable { mutableStateOf(0) }
    // These lists use plain remember, not rememberSaveable, so after a configuration change they
    // start empty and are fetched again, while the selected tab survives.
    var peers by remember { mutableStateOf<List<Conversation>>(emptyList()) }
    var groups by remember { mutableStateOf<List<GroupChat>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // The effect watches this counter, so incrementing it reruns the load; both the header refresh
    // button and ErrorBlock's retry do exactly that.
    var reloadKey by remember { mutableStateOf(0) }

    // A new token or a reloadKey bump cancels any load still running and starts a fresh one from
    // the top.
    LaunchedEffect(session.token, reloadKey) {
        // When logged out, no request is made and the lists keep whatever they last held; only the
        // login prompt is drawn.
        if (!session.loggedIn) {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        error = ""
        // 两个列表各自独立请求：一条挂了不拖累另一条，只在都空时才报错
        var peerErr = ""
        try {
            peers = client.conversations()
            peerErr = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            onNeedLogin()
            return@LaunchedEffect
        } catch (e: Exception) {
            // On failure peers keeps its previous value, so stale rows from an earlier successful
            // load stay visible.
            peerErr = humanize(e, "私信列表加载失败")
        }
        try {
            groups = client.myGroups()
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            onNeedLogin()
            return@LaunchedEffect
        } catch (e: Exception) {
            // Only the first failure's message is kept. If both requests fail, the private-message
            // text wins; the group text is used only when the conversations request succeeded.
            if (peerErr.isBlank()) peerErr = humanize(e, "局群列表加载失败")
        }
        // Example: conversations fail but two groups load, so error becomes blank and the group
        // tab shows its rows. If both succeed with nothing, peerErr is blank and the empty blocks
        // appear.
        error = when {
            peers.isEmpty() && groups.isEmpty() -> peerErr
            else -> ""
        }
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = pagePad, top = 14.dp, end = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("消息", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Disabled while logged out, since the effect would skip the fetch anyway.
            IconButton(onClick = { reloadKey++ }, enabled = session.loggedIn) { Text("⟳") }
        }

        if (session.loggedIn) {
            TabRow(selectedTabIndex = seg) {
                Tab(
                    selected = seg == 0,
                    onClick = { seg = 0 },
                    text = { Text(tabLabel("私信", peers.sumOf { it.unread })) },
                )
                Tab(
                    selected = seg == 1,
                    onClick = { seg = 1 },
                    text = { Text(tabLabel("局群", groups.sumOf { it.unread })) },
                )
            }
        }

        Box(Modifier.fillMaxSize()) {
            if (!session.loggedIn) {
                Column(
                    Modifier.fillMaxSize().padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("登录后才能收发消息", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "报名成功的局会自动把你拉进局群，群里能直接和同行的人对上话。",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                    )
                    Button(onClick = onNeedLogin) { Text("去登录") }
                }
            } else if (loading && peers.isEmpty() && groups.isEmpty()) {
                LoadingBlock()
            } else if (error.isNotBlank()) {
                ErrorBlock(message = error) { reloadKey++ }
            } else if (seg == 0) {
                if (peers.isEmpty()) {
                    EmptyBlock("还没有私信", "在局详情或动态里找到人，就能开始聊")
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // LazyColumn requires unique keys, so each conversation id must occur only
                        // once in the list.
                        items(peers, key = { it.id }) { c ->
                            PeerRow(c) { onOpenPeer(c.peerId, c.nickname) }
                        }
                    }
                }
            } else {
                if (groups.isEmpty()) {
                    EmptyBlock("还没进任何局群", "报名一个局，就会被拉进那场的群")
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(groups, key = { it.id }) { g ->
                            GroupRow(g) { onOpenGroup(g.id, g.title) }
                        }
                    }
                }
            }
        }
    }
}

/** Tab 标题：带未读数，0 不显示。 */
private fun tabLabel(name: String, unread: Int): String = if (unread > 0) "$name $unread" else name

@Composable
private fun PeerRow(conversation: Conversation, onClick: () -> Unit) {
    // The whole row is the click target. It holds the avatar, the name and last-message preview
    // (each cut to one line), and the time with the unread badge aligned to the end.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = pagePad, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        JbAvatar(name = conversation.nickname, url = conversation.avatar, size = 44.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                conversation.nickname,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Falls back to a placeholder when the preview text is blank, for example when the
            // conversation has no messages yet.
            Text(
                chatPreview(conversation.lastMessage).ifBlank { "（还没有消息）" },
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                relativeTime(conversation.sendTime),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
            // For zero unread this emits nothing, so the time text sits alone in the column.
            UnreadDot(conversation.unread)
        }
    }
}

@Composable
private fun GroupRow(chat: GroupChat, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = pagePad, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        JbAvatar(name = chat.title, url = "", size = 44.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                chat.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // 副标题：人数 + 最近一句
            Text(
                "${chat.memberCount} 人 · " +
                    chatPreview(chat.lastMessage).ifBlank { "还没有人说话" },
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                relativeTime(chat.sendTime),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
            UnreadDot(chat.unread)
        }
    }
}

@Composable
private fun UnreadDot(unread: Int) {
    // Zero or negative counts draw no badge at all, so rows without unread messages reserve no
    // space for one.
    if (unread <= 0) return
    Box(
        Modifier
            .size(20.dp)
            .background(MaterialTheme.colorScheme.error, RoundedCornerShape(50)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (unread > 99) "99+" else unread.toString(),
            color = MaterialTheme.colorScheme.onError,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
