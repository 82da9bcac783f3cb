/*
 * The app shell: four tabs (局 / 动态 / 消息 / 我的) and the overlays they open, the login hand-off
 * with its return position, the login-expired banner, and the update check with its banner and
 * dialog. All navigation state lives here as MutableState holders that the root-package callbacks
 * capture and write.
 */
package com.telravel.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telravel.app.data.ApiClient
import com.telravel.app.data.AuthRefresher
import com.telravel.app.data.ChatTarget
import com.telravel.app.data.Session
import com.telravel.app.data.VersionChecker
import com.telravel.app.ui.AuthExpiredBanner
import com.telravel.app.ui.AuthNoticeState
import com.telravel.app.ui.ChatListScreen
import com.telravel.app.ui.ChatScreen
import com.telravel.app.ui.GatheringDetailScreen
import com.telravel.app.ui.GatheringListScreen
import com.telravel.app.ui.MeScreen
import com.telravel.app.ui.MembershipScreen
import com.telravel.app.ui.MyGatheringsScreen
import com.telravel.app.ui.NearbyScreen
import com.telravel.app.ui.NotificationScreen
import com.telravel.app.ui.PostDetailScreen
import com.telravel.app.ui.PostsScreen
import com.telravel.app.ui.PublishGatheringScreen
import com.telravel.app.ui.PublishPostScreen
import com.telravel.app.ui.SelectTabOne
import com.telravel.app.ui.SelectTabZero
import com.telravel.app.ui.Space
import com.telravel.app.ui.UpdateDialog
import com.telravel.app.ui.pagePad
import kotlinx.coroutines.ensureActive

/**
 * 需要登录：记下当前位置（tab + 打开的局/贴/聊天）到 returnTo，收起全部蒙层，切到「我的」去登录。
 * 仍带着凭据却被要求登录，说明服务端已不认这套票据：先清掉，登录表单才会出现。
 * 已有待返回的位置时不覆盖，登录成功后应用壳按它把用户送回去。
 */
fun onNeedLogin(
    session: Session,
    tab: MutableState<Int>,
    openedGathering: MutableState<Long?>,
    openedPost: MutableState<Long?>,
    openedChat: MutableState<ChatTarget?>,
    showPublish: MutableState<Boolean>,
    showPublishPost: MutableState<Boolean>,
    showMine: MutableState<Boolean>,
    showMembership: MutableState<Boolean>,
    showNearby: MutableState<Boolean>,
    showNotifications: MutableState<Boolean>,
    returnTo: MutableState<NavPos?>,
) {
    // loggedIn is checked first, so a need-login while already logged out clears nothing;
    // AuthRefresher.clearCredentials both clears the session and resets the channel-B failure
    // count and cooldown.
    if (session.loggedIn) AuthRefresher.of(session).clearCredentials()
    // The first stored position wins until onLoggedIn consumes it: if a chat raised need-login and
    // the user then hits another login-required action on the 我的 tab, this later call leaves
    // returnTo pointing at the chat.
    if (returnTo.value == null) {
        returnTo.value = NavPos(tab.value, openedGathering.value, openedPost.value, openedChat.value)
    }
    // Every overlay must be cleared, because the shell renders the topmost open overlay instead of
    // the tabs; one flag left set would hide the 我的 page where login happens.
    openedGathering.value = null
    openedPost.value = null
    openedChat.value = null
    showPublish.value = false
    showPublishPost.value = false
    showMine.value = false
    showMembership.value = false
    showNearby.value = false
    showNotifications.value = false
    // Index 3 is the 我的 tab in Tabs.
    tab.value = 3
}

/**
 * Owns every navigation flag and counter as remembered state and hands them to the screens as
 * callbacks; each recomposition draws one page, chosen by the priority when below, with the update
 * dialog on top.
 */
@Composable
fun TelravelApp(session: Session) {
    // The selected tab index read by Tabs and by the tab switch: 0 找局, 1 动态, 2 消息, and any other
    // value shows 我的.
    val tab = remember { TabStateFactory() }
    val openedGathering = remember { mutableStateOf<Long?>(null) }
    val openedPost = remember { mutableStateOf<Long?>(null) }
    val openedChat = remember { mutableStateOf<ChatTarget?>(null) }
    val showPublish = remember { mutableStateOf(false) }
    val showPublishPost = remember { mutableStateOf(false) }
    val showMine = remember { mutableStateOf(false) }
    val showMembership = remember { mutableStateOf(false) }
    val showNearby = remember { mutableStateOf(false) }
    val showNotifications = remember { mutableStateOf(false) }
    val returnTo = remember { mutableStateOf<NavPos?>(null) }
    // Draft id handed to PublishGatheringScreen; onEdit in MyGatheringsScreen sets it to the
    // chosen gathering's id before opening publish, and PublishAction also receives this holder.
    val publishDraftId = remember { mutableStateOf(0L) }
    // Segment of MyGatheringsScreen kept across its openings: onSegChange stores the user's
    // choice, and the publish screen's onOpenMine forces segment 0.
    val mineSeg = remember { mutableStateOf(0) }
    // Nothing in this composable sets this back to false, so after × the banner stays hidden for
    // the life of this composition, even after a later check.
    val updateBannerDismissed = remember { mutableStateOf(false) }
    // Zero at start, so the first update check counts as automatic; each manual check increments
    // it, which both reruns the check and marks it manual.
    val manualTick = remember { mutableStateOf(0) }
    val authNotice = remember { AuthNoticeState() }

    // 登录 / 退出 / 过期都换一代：各页随之重建，按新的登录态重新加载。
    var authEpoch by remember { mutableStateOf(0) }
    // 过期提示条只在本次过期之后、重新登录之前显示。
    var reloginSeen by remember { mutableStateOf(0) }
    // Passed to PostsScreen and bumped by the post publisher's onPublished.
    var postsRefresh by remember { mutableStateOf(0) }
    // Bumped when the notification screen reports a change or is closed, rerunning the unread
    // fetch below; unread is the count on the 我的 badge.
    var unreadTick by remember { mutableStateOf(0) }
    var unread by remember { mutableStateOf(0) }

    // Remembered once with the same holders onNeedLogin takes, so their writes reach the state
    // this composable reads across recompositions.
    val needLogin = remember {
        NeedLoginAction(session, tab, openedGathering, openedPost, openedChat, showPublish, showPublishPost, showMine, showMembership, showNearby, showNotifications, returnTo)
    }
    val needLoginFromChat = remember {
        NeedLoginFromChatAction(session, tab, openedGathering, openedPost, openedChat, showPublish, showPublishPost, showMine, showMembership, showNearby, showNotifications, returnTo)
    }
    val needLoginFromGathering = remember {
        NeedLoginFromGatheringAction(session, tab, openedGathering, openedPost, openedChat, showPublish, showPublishPost, showMine, showMembership, showNearby, showNotifications, returnTo)
    }
    val publish = remember { PublishAction(session, tab, publishDraftId, showPublish) }
    val publishPost = remember { PublishPostAction(session, tab, showPublishPost) }
    val openGathering = remember { OpenedGatheringChanged(openedGathering) }
    val openPost = remember { OpenedPostChanged(openedPost) }
    // The 我的 page's onLogout runs this and then bumps authEpoch, so every page rebuilds logged
    // out.
    val logout = remember { LogoutAction(session, tab, returnTo) }

    DisposableEffect(session) {
        // Hooks the per-session refresher while this shell is composed and unhooks it on dispose,
        // so expiry reported by AuthRefresher lands in authNotice, whose reloginTick drives the
        // banner and the key below.
        val refresher = AuthRefresher.of(session)
        refresher.onExpired = { authNotice.requestRelogin() }
        onDispose { refresher.onExpired = null }
    }

    LaunchedEffect(authEpoch, unreadTick) {
        // Reruns on each authEpoch or unreadTick change; when logged out it skips the call and
        // shows 0, and a failed call also counts as 0.
        val count = if (session.loggedIn) runCatching { ApiClient(session).notificationUnread() }.getOrDefault(0) else 0
        // runCatching also swallows the cancellation by a newer tick: a cut-short run must not overwrite its count.
        ensureActive()
        unread = count
    }

    // 启动时检查一次更新；「我的」里手动检查时 manualTick 自增，再查一次并告知结果。
    val snackbar = remember { SnackbarHostState() }
    var remote by remember { mutableStateOf<VersionChecker.Remote?>(null) }
    var showUpdate by remember { mutableStateOf(false) }
    var checkingUpdate by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Runs once at launch with 0 and again on each increment; a new increment cancels a check
    // still in flight and starts over.
    LaunchedEffect(manualTick.value) {
        val manual = manualTick.value > 0
        checkingUpdate = true
        val result = VersionChecker.check(context)
        checkingUpdate = false
        when (result) {
            is VersionChecker.CheckResult.Has -> {
                remote = result.remote
                // 强制更新直接弹窗；普通新版先挂提示条，手动检查则直接打开。
                if (manual || result.remote.force) showUpdate = true
            }
            // Up-to-date and failed results are reported only for manual checks; the launch check
            // stays silent.
            VersionChecker.CheckResult.UpToDate -> if (manual) snackbar.showSnackbar("已是最新版本")
            VersionChecker.CheckResult.Failed -> if (manual) snackbar.showSnackbar("检查更新失败，请稍后再试")
        }
    }

    // Clears returnTo before restoring, so the next need-login records a fresh position; setting
    // reloginSeen to the current tick hides the expiry banner, and authEpoch++ rebuilds every
    // page. Example: need-login from post 42 on tab 1 stored NavPos(1, null, 42, null), so login
    // returns to tab 1 with that post open.
    val onLoggedIn = {
        val back = returnTo.value
        returnTo.value = null
        reloginSeen = authNotice.reloginTick
        authEpoch++
        if (back != null) {
            tab.value = back.tab
            openedGathering.value = back.gathering
            openedPost.value = back.post
            openedChat.value = back.chat
        }
    }

    // 返回键收起最上层的蒙层
    val overlayOpen = openedChat.value != null || openedPost.value != null || openedGathering.value != null ||
        showPublishPost.value || showPublish.value || showMine.value || showMembership.value || showNearby.value ||
        showNotifications.value
    // Enabled only while some overlay is open, so back on the bare tabs falls through to the
    // system; the branches follow the same priority as the page choice below, so back closes the
    // overlay that is on screen.
    BackHandler(enabled = overlayOpen) {
        when {
            openedChat.value != null -> openedChat.value = null
            openedPost.value != null -> openedPost.value = null
            openedGathering.value != null -> openedGathering.value = null
            showPublishPost.value -> showPublishPost.value = false
            showPublish.value -> showPublish.value = false
            showMine.value -> showMine.value = false
            showMembership.value -> showMembership.value = false
            showNearby.value -> showNearby.value = false
            else -> showNotifications.value = false
        }
    }

    // A change to authEpoch or reloginTick discards everything composed inside, including screen
    // state and the update dialog, so each page is recreated and reloads under the new login
    // state.
    key(authEpoch, authNotice.reloginTick) {
        // 一次只显示一页：最上层的蒙层，没有蒙层时是四个 tab。收起蒙层后下面的页重新加载，状态是新的。
        when {
            // Chat comes first, so a group chat opened from a gathering shows over it while
            // openedGathering stays set; back clears the chat and the gathering detail is composed
            // again from scratch.
            openedChat.value != null -> Overlay {
                ChatScreen(session, openedChat.value!!, onBack = { openedChat.value = null }, onNeedLogin = needLoginFromChat)
            }
            openedPost.value != null -> Overlay {
                PostDetailScreen(session, openedPost.value!!, onBack = { openedPost.value = null }, onNeedLogin = needLogin)
            }
            openedGathering.value != null -> Overlay {
                GatheringDetailScreen(
                    session, openedGathering.value!!, onBack = { openedGathering.value = null }, onNeedLogin = needLoginFromGathering,
                    onOpenGroup = { groupId, title -> openedChat.value = ChatTarget.Group(groupId, title) },
                )
            }
            showPublishPost.value -> Overlay {
                PublishPostScreen(
                    session, onBack = { showPublishPost.value = false },
                    onPublished = { showPublishPost.value = false; postsRefresh++ }, onNeedLogin = needLogin,
                )
            }
            // Publishing closes this overlay and sets openedGathering, which outranks the rest, so
            // the new gathering's detail shows next.
            showPublish.value -> Overlay {
                PublishGatheringScreen(
                    session, draftId = publishDraftId.value, onBack = { showPublish.value = false },
                    onOpenMine = { showPublish.value = false; mineSeg.value = 0; showMine.value = true },
                    onNeedLogin = needLogin,
                    onPublished = { id -> showPublish.value = false; openedGathering.value = id },
                )
            }
            // onEdit sets showPublish without closing this overlay; publish ranks higher, so it
            // shows, and its back returns here.
            showMine.value -> Overlay {
                MyGatheringsScreen(
                    session, onBack = { showMine.value = false }, onOpen = openGathering,
                    onEdit = { id -> publishDraftId.value = id; showPublish.value = true },
                    onCreate = publish, onNeedLogin = needLogin,
                    initialSeg = mineSeg.value, onSegChange = { mineSeg.value = it },
                )
            }
            showMembership.value -> Overlay {
                MembershipScreen(session, onBack = { showMembership.value = false }, onNeedLogin = needLogin)
            }
            showNearby.value -> Overlay {
                NearbyScreen(
                    session, onBack = { showNearby.value = false }, onNeedLogin = needLogin,
                    onOpenChat = { id, name -> openedChat.value = ChatTarget.Peer(id, name) },
                )
            }
            // Closing bumps unreadTick, so the tab badge refetches after notifications were read.
            showNotifications.value -> Overlay {
                NotificationScreen(
                    session, onBack = { showNotifications.value = false; unreadTick++ }, onNeedLogin = needLogin,
                    onOpenPost = openPost, onOpenGathering = openGathering, onUnreadChanged = { unreadTick++ },
                )
            }
            else -> Tabs(
                tab, unread, snackbar,
                banners = {
                    AuthExpiredBanner(visible = authNotice.reloginTick > reloginSeen, onRelogin = needLogin)
                    val r = remote
                    if (r != null && !updateBannerDismissed.value && !showUpdate) {
                        // This remember sits in a conditional branch, so the dismiss action is
                        // created when the banner appears and dropped when it leaves composition.
                        UpdateBanner(r, onOpen = { showUpdate = true }, onDismiss = remember { DismissUpdateBannerAction(updateBannerDismissed) })
                    }
                },
            ) {
                when (tab.value) {
                    0 -> GatheringListScreen(
                        session, onOpen = openGathering, onNeedLogin = needLogin, onCreate = publish,
                        onOpenNearby = remember { ShowNearbyAction(showNearby) },
                    )
                    1 -> PostsScreen(session, postsRefresh, onOpen = openPost, onPublish = publishPost, onNeedLogin = needLogin)
                    2 -> ChatListScreen(
                        session,
                        onOpenPeer = { id, name -> openedChat.value = ChatTarget.Peer(id, name) },
                        onOpenGroup = { id, name -> openedChat.value = ChatTarget.Group(id, name) },
                        onNeedLogin = needLogin,
                    )
                    else -> MeScreen(
                        session,
                        checkingUpdate = checkingUpdate,
                        onLoggedIn = onLoggedIn,
                        onOpenMine = remember { MineSegmentChanged(mineSeg, showMine) },
                        onOpenMembership = remember { ShowMembershipAction(showMembership) },
                        onOpenNearby = remember { ShowNearbyFromMenuAction(showNearby) },
                        onOpenNotifications = remember { ShowNotificationsAction(showNotifications) },
                        onCheckUpdate = remember { ManualTickAction(manualTick) },
                        onLogout = { logout(); authEpoch++ },
                        onNeedLogin = needLogin,
                    )
                }
            }
        }
        // Composed after the page, so the dialog draws above it; it needs both a fetched remote
        // and showUpdate.
        remote?.let { r ->
            if (showUpdate) UpdateDialog(r, onClose = { showUpdate = false })
        }
    }
}

/** 四个 tab：上方提示条，中间当前 tab 的页，底部导航（「我的」带未读通知数）。 */
@Composable
private fun Tabs(
    tab: MutableState<Int>,
    unread: Int,
    snackbar: SnackbarHostState,
    banners: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // The Scaffold's inner padding keeps content clear of the bottom bar, and its snackbar host is
    // where manual update-check results appear.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            NavigationBar {
                TabItem(tab, 0, "找局", Icons.Filled.Home, onSelect = remember { SelectTabZero(tab) })
                TabItem(tab, 1, "动态", Icons.Filled.List, onSelect = remember { SelectTabOne(tab) })
                TabItem(tab, 2, "消息", Icons.Filled.Email) { tab.value = 2 }
                // Only 我的 carries a badge, fed by the unread count fetched in TelravelApp.
                TabItem(tab, 3, "我的", Icons.Filled.Person, badge = unread) { tab.value = 3 }
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            banners()
            // weight(1f) gives the page all height left after the banners, so a banner pushes the
            // page down instead of covering it.
            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
        }
    }
}

/** 整屏蒙层 */
@Composable
private fun Overlay(content: @Composable () -> Unit) {
    // Fills the screen with the theme background under the overlay page.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        content()
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.TabItem(
    tab: MutableState<Int>,
    index: Int,
    label: String,
    icon: ImageVector,
    badge: Int = 0,
    onSelect: () -> Unit,
) {
    // The badge is drawn only for a positive count and caps its text: 7 shows 7, 150 shows 99+.
    NavigationBarItem(
        selected = tab.value == index,
        onClick = onSelect,
        icon = {
            BadgedBox(badge = { if (badge > 0) Badge { Text(if (badge > 99) "99+" else badge.toString()) } }) {
                Icon(icon, contentDescription = null)
            }
        },
        label = { Text(label) },
    )
}

/** 新版本提示条：点按打开更新弹窗，× 关闭 */
@Composable
private fun UpdateBanner(remote: VersionChecker.Remote, onOpen: () -> Unit, onDismiss: () -> Unit) {
    // Order matters: the outer padding comes before background, so the tinted, clickable area is
    // inset from the page edges, and the later start padding only moves the text inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = pagePad, vertical = Space.xs)
            .background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.medium)
            .clickable(onClick = onOpen)
            .padding(start = Space.m, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "发现新版本 ${remote.versionName} · 点此更新",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelLarge,
        )
        // The × button consumes its own tap, so dismissing does not also open the dialog through
        // the row's clickable.
        TextButton(onClick = onDismiss) { Text("×") }
    }
}
