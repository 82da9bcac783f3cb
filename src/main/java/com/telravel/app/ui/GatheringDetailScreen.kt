/*
 * Shows one gathering fetched by id: a title, a summary card and a description, plus a bottom bar
 * whose actions depend on whether the viewer hosts it, has registered, or neither. A
 * LaunchedEffect keyed on the id and a reload counter loads the gathering first. For logged-in
 * users it then checks registration and finds the matching group chat. Mutating actions go through
 * runGatheringAction, which locks busy, runs the call, shows a tip and bumps reload so the whole load reruns.
 * Both cancel actions first set confirmAction, which opens a confirmation dialog that finally
 * calls runGatheringAction.
 */
package com.telravel.app.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering
import com.telravel.app.data.GroupChat
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GatheringDetailScreen(
    session: Session,
    id: Long,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onOpenGroup: (subjectId: Long, title: String) -> Unit = GatheringDetailScreenNoOp,
) {
    // Remembered without keys, so one client serves the screen's whole time in composition, even
    // if the session object's fields change.
    val client = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()

    var g by remember { mutableStateOf<Gathering?>(null) }
    val groupState = remember { mutableStateOf<GroupChat?>(null) }
    var group by groupState
    // 当前用户是否已报名这场局
    val joinedState = remember { mutableStateOf(false) }
    var joined by joinedState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Incrementing this restarts the load effect; each action bumps it after a success and the error
    // block's retry bumps it too.
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    // Set while a mutation runs; a new action returns early when it is set, and the action buttons are
    // disabled.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val tipState = remember { mutableStateOf("") }
    var authMissing by remember { mutableStateOf(false) }
    val tipOkState = remember { mutableStateOf(false) }
    // Holds "cancel-gathering", "cancel-registration" or empty; any non-blank value shows the
    // confirmation dialog below.
    val confirmActionState = remember { mutableStateOf("") }
    var confirmAction by confirmActionState
    val context = LocalContext.current
    val showReportState = remember { mutableStateOf(false) }
    var showReport by showReportState
    // A plain local copy of g, because a delegated var cannot be smart cast, so the null checks in
    // the report and top-bar blocks need this snapshot.
    val host = g
    // 举报发起人
    if (showReport && host != null && host.hostUserId > 0) {
        // Needs a positive host id; submitting closes the dialog and shows the returned message as
        // a short toast.
        ReportDialog(session, host.hostUserId, "发起人",
            "gathering", host.id,
            { showReport = false }, onNeedLogin,
            { msg -> showReport = false; Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() })
    }

    // Runs on first composition and again whenever id or reload changes, cancelling any run still
    // in progress.
    LaunchedEffect(id, reload) {
        loading = true; error = ""; authMissing = false
        // CancellationException is rethrown so a restarted effect is not shown as an error;
        // SessionExpired sets authMissing, which the body shows ahead of any error text.
        try { g = client.gatheringDetail(id) }
        catch (e: CancellationException) { throw e }
        catch (e: SessionExpired) { authMissing = true; onNeedLogin() }
        catch (e: Exception) { error = humanize(e) }
        finally { loading = false }
        // 活动 → 群：判定是否已报名 + 取对应的群
        if (!session.loggedIn) { joined = false; group = null; return@LaunchedEffect }
        // Runs even when the detail load above failed. Only the first 100 registrations are
        // requested, so a gathering outside that result reads as not joined, and any exception
        // also gives false.
        joined = runCatching {
            client.myRegistrations(size = 100).any { it.id == id }
        }.getOrDefault(false)
        // Takes the first group whose subject is this gathering; a failure or no match leaves
        // null, which hides the group button.
        group = runCatching {
            client.myGroups().firstOrNull { it.subjectType == "gathering" && it.subjectId == id }
        }.getOrNull()
    }

    BackHandler(enabled = false) { onBack() }

    Scaffold(
        topBar = {
            TopAppBar(title = detailTitle,
                navigationIcon = { TopBarBackButton(onBack)() },
                actions = { TopBarActions(host, session, showReportState) }
            )
        },
        bottomBar = {
            val current = g
            if (current != null) {
                // The positive-id check keeps a logged-out user with userId 0 from matching a
                // gathering whose hostUserId is also 0.
                val isHost = session.userId > 0 && current.hostUserId == session.userId
                // For example, 8 joined of 8 places is full, which disables joining and shows
                // "已满员".
                val full = current.joinedCount >= current.maxParticipants
                // Only a published gathering with room left can be joined; any other status shows
                // its label on the disabled button.
                val canJoin = current.status == "published" && !full
                Surface(shadowElevation = 8.dp) {
                    GatheringDetailActions(
                        isHost, current, session, canJoin, tipState, tipOkState, busyState, client, scope,
                        onNeedLogin, reloadState, confirmActionState, groupState, onOpenGroup, joinedState, full,
                    ).Content()
                }
            }
        },
    ) { pad ->
        when {
            // The order sets priority: loading, then expired login, then error, then a missing
            // gathering.
            loading -> Column(Modifier.padding(pad)) { LoadingBlock() }
            authMissing -> Column(Modifier.padding(pad).fillMaxWidth(), verticalArrangement = Arrangement.Center) {
                Text("登录已过期 · 重新登录后可正常使用",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium)
            }
            error.isNotBlank() -> Column(Modifier.padding(pad)) { ErrorBlock(error) { reload++ } }
            // Reached when a load finishes without an error yet leaves g null.
            g == null -> Column(Modifier.padding(pad)) { EmptyBlock("这场局不在了", "可能已被取消") }
            else -> {
                // Non-null here because the branch before this one catches null.
                val c: Gathering = g!!
                Column(
                    modifier = Modifier
                        .padding(pad)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(pagePad),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The title sits outside the card; the card holds only status and headcount.
                    Text(c.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // 聚场摘要卡
                    Card(
                        shape = RoundedCornerShape(cardRadius),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = jbCardBorder(),
                    ) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            InfoRow("状态", statusText(c.status))
                            // Shown as joined/max, for example "3/8".
                            InfoRow("人数", "${c.joinedCount}/${c.maxParticipants}")
                        }
                    }
                    // 描述
                    if (c.description.isNotBlank()) {
                        // The heading and the text appear only when the description has non-blank
                        // content.
                        Text("说明", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Text(c.description, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }

    if (confirmAction.isNotBlank()) {
        val cancellingRegistration = confirmAction == "cancel-registration"
        // The dialog text and the action chosen both depend only on whether confirmAction names
        // the registration cancel; any other non-blank value is treated as cancelling the
        // gathering.
        AlertDialog(
            onDismissRequest = { confirmAction = "" },
            title = { Text(if (cancellingRegistration) "取消报名？" else "取消这场局？") },
            text = { Text(if (cancellingRegistration) "取消之后这个位置会让给别人。" else "取消后参与者会看到这场局已取消，且无法恢复。") },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = CancelConfirmAction(
                        confirmActionState, client, id, scope, busyState, tipState, onNeedLogin, tipOkState, reloadState,
                    ),
                    content = confirmCancelLabel,
                )
            },
            dismissButton = { TextButton(onClick = ClearConfirmAction(confirmActionState), content = reconsiderLabel) },
            shape = RoundedCornerShape(24.dp),
        )
    }
}

/**
 * 变更类操作：锁忙、清提示，成功后给出提示并刷新。详情页的报名、发布、开始、成行和两种取消都经由这里。
 */
internal fun runGatheringAction(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    tipState: MutableState<String>,
    onNeedLogin: () -> Unit,
    tipOkState: MutableState<Boolean>,
    reloadState: MutableState<Int>,
    okMsg: String,
    call: suspend () -> Unit,
) {
    var busy by busyState
    var tip by tipState
    var tipOk by tipOkState
    var reload by reloadState
    // A second tap while a call is still running is simply dropped.
    if (busy) return
    busy = true
    tip = ""
    // Launched in the composition's scope, so leaving the screen cancels an unfinished call.
    scope.launch {
        try {
            call()
            tip = okMsg
            tipOk = true
            // Refreshes the detail, the registration flag and the group together, so the
            // bottom bar shows the new state.
            reload++
        } catch (e: SessionExpired) { onNeedLogin() }
        catch (e: Exception) { tip = humanize(e, "操作失败，稍后再试"); tipOk = false }
        finally { busy = false }
    }
}

/** 记下待确认的操作（"cancel-gathering" / "cancel-registration"），非空即弹出确认框。 */
internal fun setConfirmAction(confirmAction: MutableState<String>, action: String) {
    confirmAction.value = action
}

/**
 * A label on the left and a value on the right, pushed apart across the full width.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Maps the server's status codes to display labels; an unknown code is shown as it is, and a blank
 * code becomes "未知".
 */
private fun statusText(raw: String): String = when (raw) {
    "draft" -> "草稿"
    "published" -> "可报名"
    "in_progress" -> "进行中"
    "completed" -> "已结束"
    "cancelled" -> "已取消"
    else -> raw.ifBlank { "未知" }
}
