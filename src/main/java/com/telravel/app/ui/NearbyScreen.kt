/*
 * The nearby overlay: asks for the location permission when it is missing, locates the phone
 * through LocationManager, reports the position (at most as often as LocationReportClock allows)
 * and lists the people nearby, split into near and far by outOfRange, followed by the posts
 * nearby. Tapping 打招呼 on a person asks the contact gate first: a person who may be messaged
 * opens the chat at once, otherwise a dialog offers to unlock with quota or says why it cannot.
 */
package com.telravel.app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.CancellationSignal
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.telravel.app.data.ApiClient
import com.telravel.app.data.ContactGateApi
import com.telravel.app.data.ContactGateStatus
import com.telravel.app.data.NearbyPost
import com.telravel.app.data.NearbyUser
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize
import com.telravel.app.data.quotaShortageText

import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.math.roundToInt

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Both fine and coarse are requested together, and hasLocationPermission accepts either one being
 * granted.
 */
private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * 附近的人：定位 → 上报位置 → 拉附近的人和附近的动态；打招呼先过沟通额度门控。
 */
@Composable
fun NearbyScreen(
    session: Session,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
    onOpenChat: (userId: Long, name: String) -> Unit,
) {
    // Two clients share the session: ApiClient for location and lists, and ContactGateApi for the
    // greeting gate's status and unlock calls.
    val api = remember { ApiClient(session) }
    val gateApi = remember { ContactGateApi(session) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The people list and the posts section keep separate states, so people can show while the
    // posts are still loading or have failed.
    val state = remember { mutableStateOf<NearbyState>(NearbyState.Idle) }
    val postState = remember { mutableStateOf<NearbyPostState>(NearbyPostState.Idle) }
    // 每 +1 重走一遍 定位 → 上报 → 拉列表；manualRefresh 表示这一遍要重新定位而不用系统缓存的位置
    val tick = remember { mutableStateOf(0) }
    // Set by the refresh button, then read and cleared at the start of the next pass. Only that
    // one pass skips the cached location.
    val manualRefresh = remember { mutableStateOf(false) }
    // 打招呼门控：正在问谁、问到的状态、出错文案、解锁出错文案、是否正在解锁
    val gateRow = remember { mutableStateOf<NearbyUser?>(null) }
    val gateStatus = remember { mutableStateOf<ContactGateStatus?>(null) }
    val gateErr = remember { mutableStateOf<String?>(null) }
    val gateUnlockErr = remember { mutableStateOf<String?>(null) }
    val gateUnlocking = remember { mutableStateOf(false) }
    // A non-null target composes ReportDialog for that person at the end of the screen.
    val reportTarget = remember { mutableStateOf<NearbyUser?>(null) }
    BackHandler { onBack() }

    // A grant restarts the pass through tick. A full denial switches to the permission block
    // instead of asking again.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // 精确或大致位置给了一个就够用
        if (result.values.any { it }) tick.value++ else state.value = NearbyState.NeedPermission
    }
    // If permission is already granted, the launcher is skipped and the pass is simply rerun.
    val askPermission: () -> Unit = {
        if (hasLocationPermission(ctx)) tick.value++ else permLauncher.launch(LOCATION_PERMISSIONS)
    }

    // 从系统设置回来时，权限已经打开就重新定位
    val lifecycleOwner = LocalLifecycleOwner.current
    // Only resumes that happen while the permission block is showing, with permission now granted,
    // bump tick. Ordinary resumes do not reload the list.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && state.value is NearbyState.NeedPermission && hasLocationPermission(ctx)) {
                tick.value++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned object, built from the owner and the observer, is the effect's
        // DisposableEffectResult.
        NearbyLifecycleDisposable(lifecycleOwner, observer)
    }

    // Every change of tick cancels the running pass and starts a new one from the login check.
    LaunchedEffect(tick.value) {
        if (!session.loggedIn) { onNeedLogin(); return@LaunchedEffect }
        if (!hasLocationPermission(ctx)) {
            state.value = NearbyState.NeedPermission
            // 第一次进来直接弹系统授权框，之后由权限块上的按钮再问
            if (tick.value == 0) permLauncher.launch(LOCATION_PERMISSIONS)
            // The pass stops here with the permission block showing, whether or not the dialog was
            // launched.
            return@LaunchedEffect
        }
        // fresh is read and then cleared before locating, so a later retry through tick alone uses
        // the cache again.
        val fresh = manualRefresh.value
        manualRefresh.value = false
        state.value = NearbyState.Locating
        // locate suspends until a position arrives or every source gives up. It returns null when
        // no source is enabled.
        val loc = locate(ctx, fresh)
        if (loc == null) {
            state.value = NearbyState.Failed("没拿到你的位置。确认手机的定位已经打开，再重试。")
            return@LaunchedEffect
        }
        // The fix's age is 0 when its timestamp is unknown, and it is clamped at 0 if the
        // timestamp is ahead of the clock. For example, a fix taken 7 minutes ago gives 420000.
        val ageMs = if (loc.time > 0L) (System.currentTimeMillis() - loc.time).coerceAtLeast(0L) else 0L
        state.value = NearbyState.Loading
        try {
            // The position is uploaded only when the clock says this user's last report is not
            // fresh. mark runs only after updateLocation returns, so a failed upload leaves the
            // clock unmarked.
            if (!LocationReportClock.isFresh(session.userId)) {
                api.updateLocation(loc.latitude, loc.longitude)
                LocationReportClock.mark(session.userId)
            }
            // Up to 50 people are requested around the located point. Loaded carries the fix's age
            // for the stale-location hint.
            state.value = NearbyState.Loaded(api.nearbyUsers(loc.latitude, loc.longitude, limit = 50), ageMs)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            // An expired session hands off to login and skips the posts.
            onNeedLogin(); return@LaunchedEffect
        } catch (e: Exception) {
            // Any other failure shows the error block and skips the posts.
            state.value = NearbyState.Failed(humanize(e, "没能加载附近的人")); return@LaunchedEffect
        }
        // Posts are fetched only after the people list has loaded. A failure here leaves that list
        // on screen and shows its own error inside the posts section.
        postState.value = NearbyPostState.Loading
        try {
            postState.value = NearbyPostState.Loaded(api.nearbyPosts(loc.latitude, loc.longitude))
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            onNeedLogin()
        } catch (e: Exception) {
            postState.value = NearbyPostState.Failed(humanize(e, "没能加载附近的动态"))
        }
    }

    // askGate 清空上一次的结果并记下对象；这里查这个人的沟通状态，能直接聊就去聊天
    val gatePending = gateRow.value != null && gateStatus.value == null && gateErr.value == null
    // Keyed on both the person and the pending flag. Tapping the same person again clears the
    // previous status through askGate, which turns pending back to true and reruns the lookup.
    LaunchedEffect(gateRow.value, gatePending) {
        val u = gateRow.value
        // The lookup runs only while a person is set and neither a status nor an error has been
        // recorded yet.
        if (u == null || !gatePending) return@LaunchedEffect
        try {
            val s = gateApi.status(u.userId)
            // When chat is already allowed, gateRow is cleared first, which removes the dialog,
            // and then the chat opens.
            if (s.canInitiateChat) {
                gateRow.value = null
                onOpenChat(u.userId, u.nickname)
            } else {
                // Storing the status makes pending false and switches the dialog to the unlock or
                // shortage view.
                gateStatus.value = s
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            gateRow.value = null; onNeedLogin()
        } catch (e: Exception) {
            // The error makes pending false and shows the retry dialog.
            gateErr.value = humanize(e, "没能确认沟通状态，稍后再试")
        }
    }

    // A local function, recreated on each composition. The busy check stops a second tap from
    // starting another unlock.
    fun unlock(u: NearbyUser) {
        if (gateUnlocking.value) return
        gateUnlocking.value = true
        gateUnlockErr.value = null
        // The unlock is launched in the screen's composition scope, not in the gate effect, so
        // changes to the gate keys do not cancel it.
        scope.launch {
            try {
                val s = gateApi.unlock(u.userId)
                if (s.canInitiateChat) {
                    gateRow.value = null
                    onOpenChat(u.userId, u.nickname)
                } else {
                    // A status that still forbids chat replaces the shown one. The dialog then
                    // redraws with the new balance and cost.
                    gateStatus.value = s
                }
            } catch (e: SessionExpired) {
                gateRow.value = null; onNeedLogin()
            } catch (e: Exception) {
                gateUnlockErr.value = humanize(e, "没能解锁，稍后再试。")
            } finally {
                // Runs in every outcome, so the buttons and closeGate work again after success,
                // failure or expiry.
                gateUnlocking.value = false
            }
        }
    }

    val backButton = remember(onBack) { NearbyBackButton(onBack) }
    // Remembered once with the four state objects it receives; the refresh button is drawn inside
    // the top bar's actions row.
    val refreshButton = remember { RefreshIconButton(manualRefresh, tick, state, postState) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = NearbyScreenSingletons.title,
                navigationIcon = { backButton() },
                actions = { refreshButton(this) },
            )
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            when (val s = state.value) {
                // Idle and Locating both show the locating spinner, so the very first frame
                // already reads 正在定位….
                NearbyState.Idle, NearbyState.Locating -> LoadingBlock("正在定位…")
                NearbyState.NeedPermission -> NearbyPermissionBlock(askPermission, remember(ctx) { OpenSettingsAction(ctx) })
                NearbyState.Loading -> LoadingBlock("正在找附近的人…")
                is NearbyState.Failed -> ErrorBlock(s.msg, remember { BumpTickRetry(tick) })
                is NearbyState.Loaded -> {
                    // Both filters keep the server's order. Each person lands in exactly one of
                    // near or far.
                    val near = s.list.filter { !it.outOfRange }
                    val far = s.list.filter { it.outOfRange }
                    // NearbyListContent is rebuilt on each composition with both lists and all the
                    // gate and report states. It adds the rows through listContent(this) below.
                    val listContent = NearbyListContent(near, far, s, gateRow, gateStatus, gateErr, gateUnlockErr, gateUnlocking, reportTarget)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(pagePad),
                        verticalArrangement = Arrangement.spacedBy(Space.s),
                    ) {
                        // 用的是系统缓存里较早的位置时提示一句
                        if (s.ageMs >= 5 * 60_000L) {
                            // Shown when the fix is at least 300000 ms old. The minutes come from
                            // integer division, so 7.5 minutes reads 7.
                            item {
                                Text(
                                    "这是 ${s.ageMs / 60_000L} 分钟前的位置，点右上角可以重新定位",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.outline,
                                )
                            }
                        }
                        // An empty list adds the placeholder. listContent is still called, and the
                        // posts header follows as usual.
                        if (s.list.isEmpty()) {
                            item { EmptyBlock("附近暂时没有人", "过一会儿再来看看，或者换个人多的地方。") }
                        }
                        listContent(this)
                        item {
                            Text(
                                "附近的动态",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = Space.l),
                            )
                        }
                        // The posts section always follows its header. Idle and Loading share one
                        // spinner item.
                        when (val p = postState.value) {
                            NearbyPostState.Idle, NearbyPostState.Loading -> item { LoadingBlock("正在找附近的动态…") }
                            is NearbyPostState.Failed -> item { ErrorBlock(p.msg, remember { BumpTick(tick) }) }
                            is NearbyPostState.Loaded -> if (p.list.isEmpty()) {
                                item { EmptyBlock("附近还没有动态") }
                            } else {
                                // Item keys and content types come from wrappers built over the
                                // same list, so each post index maps to one stable key.
                                val postItem = NearbyPostItem(p.list)
                                items(
                                    p.list.size,
                                    key = NearbyPostItemKey(NearbyPostKey(), p.list),
                                    contentType = NearbyPostItemContentType(NullContentType, p.list),
                                ) { i -> postItem(this, i) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The gate dialogs exist only while a person is set. closeGate does nothing during an unlock,
    // so the dialog cannot be closed mid-request.
    gateRow.value?.let { u ->
        val closeGate: () -> Unit = { if (!gateUnlocking.value) gateRow.value = null }
        val s = gateStatus.value
        val err = gateErr.value
        // Precedence is a received status first, then an error, and otherwise the checking dialog
        // while the lookup runs.
        when {
            // 问到了状态但还不能直接聊：额度够就解锁，不够说明原因
            s != null -> AlertDialog(
                onDismissRequest = closeGate,
                confirmButton = {
                    if (!s.affordable) {
                        // When the balance does not cover the cost, the confirm slot holds a
                        // disabled button bound to NoOpAction.
                        TextButton(onClick = NoOpAction, enabled = false, content = NearbyScreenSingletons.quotaShortLabel)
                    } else {
                        // GateUnlockLabel returns RowScope content for the current busy flag, and
                        // it is invoked with this.
                        TextButton(onClick = { unlock(u) }, enabled = !gateUnlocking.value) { GateUnlockLabel(gateUnlocking.value)(this) }
                    }
                },
                dismissButton = {
                    TextButton(onClick = closeGate, enabled = !gateUnlocking.value, content = NearbyScreenSingletons.lockedCancelLabel)
                },
                title = NearbyScreenSingletons.lockedTitle,
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
                        // For example, a cost of 10 and a balance of 25 reads "解锁 TA 需要 10
                        // 点额度，你现在有 25 点。". Otherwise quotaShortageText gets the balance and the
                        // cost.
                        Text(
                            if (s.affordable) "解锁 TA 需要 ${s.unlockCost} 点额度，你现在有 ${s.quotaBalance} 点。解锁后就能直接发起聊天。"
                            else quotaShortageText(s.quotaBalance, s.unlockCost),
                        )
                        // An unlock failure shows under the text and leaves the dialog open for
                        // another try.
                        gateUnlockErr.value?.let {
                            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
            )
            // The retry button builds a GateAskAction for the same person, remembered per person.
            err != null -> AlertDialog(
                onDismissRequest = closeGate,
                confirmButton = {
                    TextButton(
                        onClick = remember(u) { GateAskAction(u, gateRow, gateStatus, gateErr, gateUnlockErr, gateUnlocking) },
                        content = NearbyScreenSingletons.gateErrorRetryLabel,
                    )
                },
                dismissButton = { TextButton(onClick = closeGate, content = NearbyScreenSingletons.gateErrorCloseLabel) },
                title = NearbyScreenSingletons.gateErrorTitle,
                text = { Text(err) },
            )
            else -> AlertDialog(
                onDismissRequest = closeGate,
                confirmButton = { TextButton(onClick = closeGate, content = NearbyScreenSingletons.checkingCancelLabel) },
                title = NearbyScreenSingletons.checkingTitle,
                text = NearbyScreenSingletons.checkingText,
            )
        }
    }

    // A successful report clears the target, which closes the dialog, and then toasts the message
    // returned by the dialog.
    reportTarget.value?.let { u ->
        ReportDialog(
            session, u.userId, u.nickname,
            onDismiss = { reportTarget.value = null },
            onNeedLogin = onNeedLogin,
            onSubmitted = { msg -> reportTarget.value = null; Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() },
        )
    }
}

/** 顶栏标题 */
internal fun nearbyTitleText(): @Composable () -> Unit = { Text("附近的人") }

/** 门控弹窗（还不能直接聊）：取消 */
internal fun lockedCancelText(): @Composable RowScope.() -> Unit = { Text("取消") }

/** 门控弹窗（还不能直接聊）：标题 */
internal fun lockedTitleText(): @Composable () -> Unit = { Text("还不能直接打招呼") }

/** 门控弹窗（查询出错）：重试 */
internal fun gateErrorRetryText(): @Composable RowScope.() -> Unit = { Text("重试") }

/** 门控弹窗（查询出错）：关闭 */
internal fun gateErrorCloseText(): @Composable RowScope.() -> Unit = { Text("关闭") }

/** 门控弹窗（查询出错）：标题 */
internal fun gateErrorTitleText(): @Composable () -> Unit = { Text("没能确认沟通状态") }

/** 门控弹窗（查询中）：取消 */
internal fun checkingCancelText(): @Composable RowScope.() -> Unit = { Text("取消") }

/** 门控弹窗（查询中）：标题 */
internal fun checkingTitleText(): @Composable () -> Unit = { Text("打个招呼") }

/** 点「打招呼」：记下对象并清掉上一次的门控结果，屏幕随后去问这个人的沟通状态。 */
internal fun askGate(
    gateRow: MutableState<NearbyUser?>,
    gateStatus: MutableState<ContactGateStatus?>,
    gateErr: MutableState<String?>,
    gateUnlockErr: MutableState<String?>,
    gateUnlocking: MutableState<Boolean>,
    u: NearbyUser,
) {
    // Every earlier result is reset before gateRow is written. That way the screen sees the new
    // person with pending already true.
    gateStatus.value = null
    gateErr.value = null
    gateUnlockErr.value = null
    gateUnlocking.value = false
    gateRow.value = u
}

/** 打开本应用在系统设置里的详情页，打不开就什么也不做。 */
internal fun Context.openAppSettings() {
    // The package: URI points at this app's own details page. NEW_TASK lets the intent start from
    // a context that is not an Activity.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching swallows any failure to start settings, so the tap simply does nothing.
    runCatching { startActivity(intent) }
}

/**
 * Returns true as soon as either fine or coarse location is granted.
 */
private fun hasLocationPermission(ctx: Context): Boolean = LOCATION_PERMISSIONS.any {
    ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
}

/**
 * 取一个位置：平时用系统缓存里最新的一个；没有缓存或要重新定位时，向所有开着的定位源要一次当前位置，
 * 谁先给到用谁，都没给到再退回缓存。定位全关时返回 null。
 */
@SuppressLint("MissingPermission")
private suspend fun locate(ctx: Context, fresh: Boolean): Location? {
    // A missing or mistyped service yields null, just like having no location source.
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // getProviders(true) lists only enabled sources. An empty list means location is switched off
    // and returns null.
    val providers = lm.getProviders(true)
    if (providers.isEmpty()) return null
    // The newest cached fix across all sources, chosen by its timestamp. It is null if no source
    // has a cached fix.
    val last = providers.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    // A non-fresh pass takes any cached fix. A fresh pass, or one with no cache, asks for a
    // current fix.
    if (last != null && !fresh) return last
    // One request goes out per source, all sharing one signal, with callbacks on the main thread.
    // The first non-null fix wins; if every source returns null, null is resumed when the last one
    // answers. For example, if network answers first, gps is cancelled.
    val current = suspendCancellableCoroutine<Location?> { cont ->
        val signal = CancellationSignal()
        // Cancelling the coroutine, for example when tick changes, also cancels the outstanding
        // requests.
        cont.invokeOnCancellation { signal.cancel() }
        var pending = providers.size
        providers.forEach { provider ->
            LocationManagerCompat.getCurrentLocation(lm, provider, signal, ContextCompat.getMainExecutor(ctx)) { loc ->
                pending--
                if (cont.isActive && (loc != null || pending == 0)) {
                    // Once a result is taken, the remaining requests are cancelled. The isActive
                    // check keeps late callbacks from resuming twice.
                    signal.cancel()
                    cont.resume(loc)
                }
            }
        }
    }
    // When no current fix arrives, the cached fix is returned. That fix may itself be null.
    return current ?: last
}

/** 距离：不到 1 公里按米，否则按公里保留一位小数。 */
private fun distanceText(km: Double): String =
    if (km < 1.0) "距你 ${(km * 1000).roundToInt()} 米" else "距你 ${"%.1f".format(km)} 公里"

/** 没有位置权限时的说明：再问一次，或去系统设置里打开。 */
@Composable
private fun NearbyPermissionBlock(onAsk: () -> Unit, onSettings: () -> Unit = PermissionBlockAction) {
    // Shown centred, with 40 dp of vertical padding, in place of the list.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = pagePad, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        Text("需要位置权限", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            "看附近的人和动态要用到你的位置，只用来算彼此的距离。没弹出授权框的话，可以到系统设置里打开位置权限。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
            // 允许定位 runs the given ask handler. 去设置 runs onSettings, which the screen supplies as
            // OpenSettingsAction.
            Button(onClick = onAsk) { Text("允许定位") }
            OutlinedButton(onClick = onSettings) { Text("去设置") }
        }
    }
}

/** 附近的一个人：头像、昵称、距离与城市，举报和打招呼。 */
@Composable
internal fun NearbyRow(u: NearbyUser, onAsk: () -> Unit, onReport: () -> Unit) {
    JbCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar is drawn from the nickname and avatar URL at 44 dp.
            JbAvatar(u.nickname, u.avatar, 44.dp)
            Column(Modifier.weight(1f).padding(horizontal = Space.m)) {
                // Long nicknames are cut to one line with an ellipsis.
                Text(u.nickname, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank parts are dropped, e.g. "距你 350 米 · 杭州 · 5分钟前".
                Text(
                    listOf(distanceText(u.distanceKm), u.city, relativeTime(u.updatedAt)).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.outline,
                    modifier = Modifier.padding(top = Space.xs),
                )
            }
            // Both buttons only call the handlers they are given; NearbyFarItemContent builds them
            // per person.
            TextButton(onClick = onReport) { Text("举报") }
            Button(onClick = onAsk) { Text("打招呼") }
        }
    }
}

/** 附近的一条动态：作者、距离、正文与地点。 */
@Composable
internal fun NearbyPostCard(p: NearbyPost) {
    JbCard {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The author header has a 28 dp avatar, an ellipsised name and the distance, for
                // example 0.35 km reads "距你 350 米" and 2.46 km reads "距你 2.5 公里".
                JbAvatar(p.post.authorNickname, p.post.authorAvatar, 28.dp)
                Text(
                    p.post.authorNickname,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(horizontal = Space.s),
                )
                Text(distanceText(p.distanceKm), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.outline)
            }
            // Post content is capped at four lines with an ellipsis.
            Text(p.post.content, style = MaterialTheme.typography.bodyMedium, maxLines = 4, overflow = TextOverflow.Ellipsis)
            // The location line appears only when the post carries a non-blank location.
            if (p.post.location.isNotBlank()) {
                Text(p.post.location, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            }
        }
    }
}
