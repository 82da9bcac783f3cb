/*
 * Shows one private or group chat, keeping a single message list that loads, polls, merges and
 * renders. A polling effect fetches the latest page every 4 seconds and merges it by id into
 * `lines`. When the newest id changes, the effect marks the chat read. `loadEarlier` prepends
 * older messages, and `send` posts text and then bumps `reload` to restart polling. All of this
 * goes through one remembered `ApiClient`, and a `SessionExpired` from any call hands control to
 * `onNeedLogin`. `Bubble` draws each line either as text or as a column of image thumbnails parsed
 * from a JSON array.
 */
package com.telravel.app.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telravel.app.data.ApiClient
import com.telravel.app.data.ChatLine
import com.telravel.app.data.ChatTarget
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray

/** 私聊 / 群聊室。 */
@Composable
fun ChatScreen(
    session: Session,
    target: ChatTarget,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // The client is remembered without a key, so polling, paging and sending all share one
    // instance for the life of this composition.
    val client = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val ctx = LocalContext.current
    var reportOpen by remember { mutableStateOf(false) }
    // The dialog is composed only while `reportOpen` is true, which the top bar's report button
    // sets, and only for a peer chat. Dismissing it or finishing it clears the flag; finishing
    // also toasts the returned message.
    if (reportOpen && target is ChatTarget.Peer) {
        ReportDialog(session, target.userId, target.title, "chat_peer", target.userId,
            onDismiss = { reportOpen = false }, onNeedLogin = onNeedLogin,
            onSubmitted = { msg -> reportOpen = false; Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() })
    }

    val linesState = remember { mutableStateOf<List<ChatLine>>(emptyList()) }
    var lines by linesState
    val membersState = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    var members by membersState
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf("") }
    val draftState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    val sendTipState = remember { mutableStateOf("") }
    // `reload` is a key of the polling effect. Incrementing it, after a successful send or from
    // the retry button, cancels the running loop and starts a new one that fetches at once instead
    // of waiting out the 4-second delay.
    val reloadState = remember { mutableStateOf(0) }
    val reload by reloadState
    // 往前翻历史：私聊按页翻，这里记已翻到第几页。
    val earlierPageState = remember { mutableStateOf(1) }
    // `loadingEarlier` stops overlapping fetches of older messages. `noEarlier` swaps the entry for
    // an end notice once a fetch adds nothing new, and only `loadEarlier` sets it, so it stays for
    // this screen. `earlierTip` holds that fetch's error text.
    val loadingEarlierState = remember { mutableStateOf(false) }
    val noEarlierState = remember { mutableStateOf(false) }
    val earlierTipState = remember { mutableStateOf("") }
    val myId = session.userId

    // System back goes through the same `onBack` as the toolbar arrow.
    BackHandler(onBack = onBack)

    // 拉历史 + 轮询。拿到新消息后标已读；用 lastRead 只在新消息进来时才再打一次。
    LaunchedEffect(target, reload) {
        // 群聊先拉一份成员表，用来显示发信人昵称。
        if (target is ChatTarget.Group && members.isEmpty()) {
            // The member map is fetched only while it is empty, and a failure yields an empty map.
            // A later restart of the effect therefore tries again, and until then group bubbles
            // show no sender name.
            members = runCatching { client.groupMembers(target.groupId) }.getOrDefault(emptyMap())
        }
        // `lastRead` lives inside the effect, so each restart (for example after a send) marks the
        // chat read once more for the first non-empty fetch.
        var lastRead = -1L
        // 只有首轮拉取失败才提示，之后的轮询失败不覆盖界面。
        var firstRound = true
        // The loop ends only when the effect is cancelled (target or `reload` changes, or the
        // screen leaves composition) or when the session expires.
        while (true) {
            try {
                val fetched = when (target) {
                    is ChatTarget.Peer -> client.peerHistory(target.userId)
                    is ChatTarget.Group -> client.groupMessages(target.groupId)
                }
                // 轮询只拿得到最新一页：按 id 保留已翻到的那段历史，只把更新的合进来。
                lines = (lines + fetched).associateBy { it.id }.values.sortedBy { it.id }
                loadError = ""
                // The last element of the fetched page is taken as the newest id. An empty page
                // gives 0, which skips the read call.
                val newest = fetched.lastOrNull()?.id ?: 0L
                if (newest > 0 && newest != lastRead) {
                    // Read-marking failures are ignored, and `lastRead` advances anyway, so the
                    // same newest id is not retried.
                    runCatching {
                        when (target) {
                            is ChatTarget.Peer -> client.readPeer(target.userId)
                            is ChatTarget.Group -> client.readGroup(target.groupId)
                        }
                    }
                    lastRead = newest
                }
            } catch (e: CancellationException) {
                // Without this rethrow, the generic `Exception` catch below would absorb the
                // cancellation and the loop would keep running.
                throw e // 离开聊天页取消协程不算失败
            } catch (e: SessionExpired) {
                // Returning ends polling for good; only a change of `reload` or `target` starts it
                // again.
                onNeedLogin(); return@LaunchedEffect
            } catch (e: Exception) {
                // A first-round error stays shown until a later successful round clears it.
                if (firstRound) loadError = humanize(e)
            }
            // Cleared after the first round whatever its outcome, so the body can switch from
            // loading to the error or empty state.
            loading = false
            delay(4000)
            firstRound = false
        }
    }

    // 有新消息（含自己刚发的）就滚到底。
    LaunchedEffect(lines.lastOrNull()?.id) {
        // 刚打开时（还停在顶上）直接定位到底：列表还没排好时动画滚动会落空。
        if (lines.isNotEmpty()) runCatching {
            if (listState.firstVisibleItemIndex == 0) listState.scrollToItem(lines.size) else listState.animateScrollToItem(lines.size)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(target.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("‹", style = MaterialTheme.typography.titleLarge)
                    }
                },
                actions = {
                    // 举报对象：私聊 = 对方。
                    if (target is ChatTarget.Peer) {
                        TextButton(onClick = { reportOpen = true }) { Text("举报") }
                    }
                },
            )
        },
        bottomBar = {
            Surface(shadowElevation = 8.dp) {
                ChatInputContent(sendTipState, draftState, sendingState, scope, target, client, onNeedLogin, reloadState)
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The order matters. Spinner, error and empty states appear only while no lines are
            // held. Once any line has loaded, the list stays on screen even if later polls fail.
            when {
                loading && lines.isEmpty() -> LoadingBlock()
                loadError.isNotBlank() && lines.isEmpty() -> ErrorBlock(loadError, onRetry = ReloadAction(reloadState))
                lines.isEmpty() -> EmptyBlock("还没有消息", "打个招呼吧")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(pagePad, 12.dp),
                    // 消息之间留点行距
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = ChatScreenEarlierItems(earlierTipState, scope, loadingEarlierState, linesState, target,
                        client, onNeedLogin, earlierPageState, noEarlierState, myId, membersState),
                )
            }
        }
    }
}

// Group chats page backwards from the smallest id currently shown, while peer chats request
// the next page number. Nothing happens while a fetch is running or when no messages are
// loaded yet, because there is no anchor then.
internal fun loadEarlier(
    scope: CoroutineScope,
    loadingEarlierState: MutableState<Boolean>,
    linesState: MutableState<List<ChatLine>>,
    earlierTipState: MutableState<String>,
    target: ChatTarget,
    client: ApiClient,
    onNeedLogin: () -> Unit,
    earlierPageState: MutableState<Int>,
    noEarlierState: MutableState<Boolean>,
) {
    var loadingEarlier by loadingEarlierState
    var lines by linesState
    var earlierTip by earlierTipState
    var earlierPage by earlierPageState
    var noEarlier by noEarlierState
    if (loadingEarlier || lines.isEmpty()) return
    loadingEarlier = true
    earlierTip = ""
    // The anchor is read before launching, so it is the oldest id shown when the button was
    // tapped.
    val anchor = lines.first().id
    scope.launch {
        try {
            val older = when (target) {
                is ChatTarget.Peer -> client.peerHistory(target.userId, page = earlierPage + 1)
                is ChatTarget.Group -> client.groupMessages(target.groupId, beforeId = anchor)
            }
            // `lines` is read again after the suspend, so lines merged by polling in the
            // meantime count as already present. Example: shown ids 50..69 and returned ids
            // 40..55 leave 40..49 as fresh, giving 40..69, and the page counter moves to 2.
            val fresh = older.filter { o -> lines.none { it.id == o.id } }
            // A fetch where every returned id is already shown is treated as the start of
            // history.
            if (fresh.isEmpty()) noEarlier = true
            else { lines = (fresh + lines).sortedWith(ChatLineIdComparator()); earlierPage += 1 }
        } catch (e: SessionExpired) {
            onNeedLogin()
        } catch (e: Exception) {
            earlierTip = humanize(e, "更早的消息没加载出来")
        } finally {
            loadingEarlier = false
        }
    }
}

internal fun send(
    scope: CoroutineScope,
    draftState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    sendTipState: MutableState<String>,
    target: ChatTarget,
    client: ApiClient,
    onNeedLogin: () -> Unit,
    reloadState: MutableState<Int>,
) {
    var draft by draftState
    var sending by sendingState
    var sendTip by sendTipState
    var reload by reloadState
    // The trimmed text is what gets sent. Blank input, or a send already in flight, is ignored
    // even though the button is also disabled in those cases.
    val text = draft.trim()
    if (text.isBlank() || sending) return
    sending = true; sendTip = ""
    scope.launch {
        try {
            when (target) {
                is ChatTarget.Peer -> client.sendToPeer(target.userId, text)
                is ChatTarget.Group -> client.sendToGroup(target.groupId, text)
            }
            // The draft is cleared only after the server accepts the message, so a failed send
            // keeps the user's text.
            draft = ""
            reload++
        } catch (e: SessionExpired) {
            onNeedLogin()
        } catch (e: Exception) {
            val msg = e.message ?: ""
            // Certain permission-related error texts are replaced by a fixed hint about
            // starting chats; every other failure is humanized with a generic fallback.
            sendTip = if (msg.contains("开通会员后才能主动发起聊天") ||
                msg.contains("沟通权限") || msg.contains("vip_required")) {
                "这个会话还不能主动发起。会员可以直接开聊（在结伴客小程序开通）；也可以等 TA 先联系你。"
            } else {
                humanize(e, "发送失败，稍后再试")
            }
        } finally {
            sending = false
        }
    }
}

/** 顶部“更早的消息”按钮（加载 / 失败重试）的点击动作。 */
internal fun loadEarlierAction(
    scope: CoroutineScope,
    loadingEarlier: MutableState<Boolean>,
    lines: MutableState<List<ChatLine>>,
    earlierTip: MutableState<String>,
    target: ChatTarget,
    api: ApiClient,
    onNeedLogin: () -> Unit,
    historyPage: MutableState<Int>,
    noMoreEarlier: MutableState<Boolean>,
): () -> Unit = {
    loadEarlier(scope, loadingEarlier, lines, earlierTip, target, api, onNeedLogin, historyPage, noMoreEarlier)
}

/** 翻历史失败时按钮上的提示文字。 */
@Composable
internal fun earlierTipContent(earlierTip: MutableState<String>) {
    Text(earlierTip.value + "，点这里重试", color = MaterialTheme.colorScheme.error)
}

/** 翻历史按钮的文字：加载中 / 查看更早的消息。 */
@Composable
internal fun loadingEarlierContent(loadingEarlier: MutableState<Boolean>) {
    Text(if (loadingEarlier.value) "加载中…" else "查看更早的消息")
}

/** 发送按钮的点击动作。 */
internal fun ChatInputSendClick(
    scope: CoroutineScope,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    sendTip: MutableState<String>,
    target: ChatTarget,
    api: ApiClient,
    onNeedLogin: () -> Unit,
    reload: MutableState<Int>,
): () -> Unit = {
    send(scope, draft, sending, sendTip, target, api, onNeedLogin, reload)
}

/**
 * Lays out one message: your own messages align right on the primary container color, and others
 * align left on the surface color. Content width is capped at 300 dp, with a name label above when
 * `sender` is non-null and the send time below.
 */
@Composable
internal fun Bubble(line: ChatLine, mine: Boolean, sender: String?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.widthIn(max = 300.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            if (sender != null) {
                Text(sender, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline,
                    modifier = Modifier.padding(start = 4.dp, bottom = 2.dp))
            }
            Surface(shape = RoundedCornerShape(14.dp),
                color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface) {
                if (line.type == "image") {
                    // 图片消息：content 是 URL 数组，拼成一列缩略图，最多 9 张。
                    val urls = remember(line.content) { parseImageUrls(line.content) }
                    // Content that is not a JSON array, or that holds no non-blank entries, falls
                    // back to a text placeholder.
                    if (urls.isEmpty()) {
                        Text("[图片]", style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    } else {
                        Column(Modifier.padding(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Only the first 9 URLs are drawn, each as a 180 dp cropped square;
                            // any beyond that are not shown.
                            urls.take(9).forEach { url ->
                                AsyncImage(model = url, contentDescription = "图片消息",
                                    modifier = Modifier.size(180.dp).clip(RoundedCornerShape(10.dp)),
                                    contentScale = ContentScale.Crop)
                            }
                        }
                    }
                } else {
                    // A blank text message shows a fixed placeholder instead of an empty bubble.
                    val text = if (line.content.isBlank()) "（这条消息没有文字内容）" else line.content
                    Text(text, style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                }
            }
            // 发送时间
            Text(clockOf(line.sendTime), style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(top = 2.dp, start = 4.dp, end = 4.dp))
        }
    }
}

/** 图片消息的 content 是 URL 数组；解析成列表，非法/空值给空列表。 */
private fun parseImageUrls(raw: String): List<String> = runCatching {
    // Any parse failure is caught by `runCatching` and yields an empty list; blank entries are
    // dropped from a valid array.
    val arr = JSONArray(raw)
    (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
}.getOrDefault(emptyList())
