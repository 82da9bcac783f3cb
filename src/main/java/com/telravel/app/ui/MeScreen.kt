/*
 * The 我的 tab. Logged out it shows the combined login and registration form; logged in it shows
 * the profile header with the avatar editor, the counts and level from loadProfile, the entries to
 * the other pages, the about links, the delete-account note and the logout confirm.
 */
package com.telravel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.telravel.app.BuildConfig
import com.telravel.app.data.ApiClient
import com.telravel.app.data.MembershipLevel
import com.telravel.app.data.Session

/** 用系统能处理网页的应用打开一个地址。 */
internal fun openUrl(ctx: Context, url: String) {
    // Parses the string into a Uri and starts an ACTION_VIEW intent from the given context, so the
    // system chooses which installed app opens the address.
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * 「我的」tab：未登录时是登录/注册表单，登录后是个人资料与各入口。
 */
@Composable
fun MeScreen(
    session: Session,
    checkingUpdate: Boolean,
    onLoggedIn: () -> Unit,
    onOpenMine: (Int) -> Unit,
    onOpenMembership: () -> Unit,
    onOpenNearby: () -> Unit,
    onOpenNotifications: () -> Unit,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // One ApiClient is built from the session on first composition and then kept across
    // recompositions. The same instance is handed to both the login form and the profile page.
    val api = remember { ApiClient(session) }
    // Session 存在本地存储里、本身不可观察，登录、退出与登录过期时在这里跟着改，页面随之切换。
    val loggedIn = remember { mutableStateOf(session.loggedIn) }
    // The branch reads the local mirror, not session.loggedIn, because only a write to this state
    // triggers recomposition and switches between the form and the profile page.
    if (!loggedIn.value) {
        // On success the mirror is set to true before the outer callback runs, so the next
        // composition already shows ProfilePage.
        LoginForm(session, api) {
            loggedIn.value = true
            onLoggedIn()
        }
    } else {
        // None of the three exits forces the mirror to false; each re-reads session.loggedIn, so
        // the page only falls back to the form if the session has really lost its login. onLogout
        // runs the caller's logout first, so the cleared session is what gets read. onNeedLogin
        // reads first and then hands off to the caller.
        ProfilePage(
            session, api, checkingUpdate, onOpenMine, onOpenMembership, onOpenNearby, onOpenNotifications,
            onCheckUpdate,
            onLogout = {
                onLogout()
                loggedIn.value = session.loggedIn
            },
            onNeedLogin = {
                loggedIn.value = session.loggedIn
                onNeedLogin()
            },
            onSessionGone = { loggedIn.value = session.loggedIn },
        )
    }
}

/** 登录 / 注册表单，两种模式共用一套输入框。 */
@Composable
private fun LoginForm(session: Session, api: ApiClient, onLoggedIn: () -> Unit) {
    // This scope is cancelled when the form leaves composition. It is handed to LoginAction, the
    // submit handler, together with all the form states.
    val scope = rememberCoroutineScope()
    // While busy is true, both the submit button and the mode switch are disabled. It is also
    // shared with LoginAction and SubmitButtonLabel.
    val busy = remember { mutableStateOf(false) }
    // 上次登录过的手机号预先填好
    val mobile = remember { mutableStateOf(session.lastMobile) }
    // Only the first password field is always shown. password2 is read only in register mode, and
    // error holds the message shown under the fields.
    val password = remember { mutableStateOf("") }
    val password2 = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // registerMode picks the title and decides whether the confirm field is composed. The state
    // object itself, not its current value, is shared with the label helpers and the toggle.
    val registerMode = remember { mutableStateOf(false) }
    // Remembered once with the registerMode state object, so the label holder reads whatever mode
    // is current each time the label is drawn, without being rebuilt.
    val passwordLabel = remember { PasswordLabel(registerMode) }

    // The form scrolls vertically, so every field and both buttons stay reachable on short
    // screens.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = pagePad, vertical = Space.xl),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        // The title follows the mode: 注册新账号 in register mode, 手机号登录 otherwise. The eyebrow and
        // subtitle stay the same in both modes.
        PageTitle(
            eyebrow = "我的",
            title = if (registerMode.value) "注册新账号" else "手机号登录",
            subtitle = "登录后可以发起、报名活动，和同路的人聊天。",
        )
        // The change handler is remembered once and receives the mobile and error states. Only
        // that handler decides how typed input updates them.
        OutlinedTextField(
            value = mobile.value,
            onValueChange = remember { MobileChangeAction(mobile, error) },
            label = { Text("手机号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = remember { PasswordChangeAction(password, error) },
            label = { passwordLabel() },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // The confirm field is composed only in register mode. Its state is remembered outside
        // this if, so whatever it holds survives while the field is hidden.
        if (registerMode.value) {
            OutlinedTextField(
                value = password2.value,
                onValueChange = remember { PasswordConfirmChangeAction(password2, error) },
                label = { Text("再输一次密码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // isNotBlank means an empty or whitespace-only message shows nothing under the fields.
        if (error.value.isNotBlank()) {
            Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // LoginAction is not remembered, so a new one is built on every recomposition with the
        // current states, api, session and success callback. Because the button is disabled while
        // busy, a second tap does nothing until busy is cleared.
        Button(
            onClick = LoginAction(scope, busy, mobile, password, error, registerMode, password2, api, session, onLoggedIn),
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { SubmitButtonLabel(busy, registerMode) }
        // ToggleRegisterMode receives both password states and the error state along with the
        // mode. It is disabled while a submit is in flight, just like the submit button.
        TextButton(
            onClick = remember { ToggleRegisterMode(registerMode, password, password2, error) },
            enabled = !busy.value,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { ModeSwitchLabel(registerMode) }
    }
}

/** 登录后的个人页。 */
@Composable
private fun ProfilePage(
    session: Session,
    api: ApiClient,
    checkingUpdate: Boolean,
    onOpenMine: (Int) -> Unit,
    onOpenMembership: () -> Unit,
    onOpenNearby: () -> Unit,
    onOpenNotifications: () -> Unit,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
    onNeedLogin: () -> Unit,
    onSessionGone: () -> Unit,
) {
    // This context feeds the privacy, terms and contact handlers below; each of them is remembered
    // per ctx.
    val ctx = LocalContext.current
    // A null level means not loaded yet, and the level and points rows then show — until
    // loadProfile fills it.
    val level = remember { mutableStateOf<MembershipLevel?>(null) }
    // -1 is the not-loaded marker that CountCard renders as —. For example, both count cards read
    // — until loadProfile writes real counts.
    val mineCount = remember { mutableStateOf(-1) }
    val joinedCount = remember { mutableStateOf(-1) }
    // Each of these three flags controls one dialog composed after the Column: the avatar editor,
    // the delete-account note and the logout confirm.
    val showAvatarEditor = remember { mutableStateOf(false) }
    val showDeleteInfo = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once each time ProfilePage enters composition and not on
    // recomposition. session.loggedIn is checked only after loadProfile returns.
    LaunchedEffect(Unit) {
        loadProfile(api, level, mineCount, joinedCount)
        // 加载时若登录已过期，凭据已被清掉，回到登录表单
        if (!session.loggedIn) onSessionGone()
    }

    // A single handler instance serves both the avatar tap and the 换头像 button.
    val openAvatarEditor = remember { OpenAvatarEditor(showAvatarEditor) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = pagePad, vertical = Space.l),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        JbCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.m)) {
                JbAvatar(
                    name = session.nickname,
                    url = session.avatar,
                    size = 64.dp,
                    modifier = Modifier.clickable(onClick = openAvatarEditor),
                )
                // A blank nickname falls back to 旅人. The weight pushes the 换头像 button to the row's
                // end.
                Text(
                    session.nickname.ifBlank { "旅人" },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = openAvatarEditor) { Text("换头像") }
            }
        }

        // weight(1f) on both cards splits the row evenly. Their handlers are remembered per
        // onOpenMine, so a new callback from the caller rebuilds them.
        Row(horizontalArrangement = Arrangement.spacedBy(Space.m)) {
            CountCard("我发起的", mineCount.value, remember(onOpenMine) { OpenMineTabZero(onOpenMine) }, Modifier.weight(1f))
            CountCard("我报名的", joinedCount.value, remember(onOpenMine) { OpenMineTabOne(onOpenMine) }, Modifier.weight(1f))
        }

        JbCard(padding = Space.xs) {
            Column {
                MeRow("手机号", session.mobile, MobileRowClick)
                // With a level loaded this reads, for example, "Lv.3 " followed by the level name.
                // Before loading, or if loading left it null, the row shows —.
                MeRow("会员等级", level.value?.let { "Lv.${it.level} ${it.levelName}" } ?: "—", LevelRowClick)
                MeRow("积分", level.value?.currentPoints?.toString() ?: "—", PointsRowClick)
            }
        }

        // These navigation rows pass empty values, so MeRow draws only the title.
        JbCard(padding = Space.xs) {
            Column {
                MeRow("我的局", "", remember(onOpenMine) { OpenMineFromMenu(onOpenMine) })
                MeRow("会员中心", "", onOpenMembership)
                MeRow("附近的人", "", onOpenNearby)
                MeRow("通知", "", onOpenNotifications)
            }
        }

        JbCard(padding = Space.xs) {
            Column {
                MeRow("当前版本", BuildConfig.VERSION_NAME, VersionRowClick)
                // CheckUpdateClick is rebuilt on each composition with the current checkingUpdate.
                // The row shows 检查中… while a check is running and nothing otherwise.
                MeRow("检查更新", if (checkingUpdate) "检查中…" else "", CheckUpdateClick(checkingUpdate, onCheckUpdate))
                MeRow("隐私政策", "", remember(ctx) { OpenPrivacyPolicy(ctx) })
                MeRow("用户协议", "", remember(ctx) { OpenTerms(ctx) })
                // ShowDeleteInfo receives the showDeleteInfo flag; the dialog it governs is
                // composed further down.
                MeRow("注销账号", "", remember { ShowDeleteInfo(showDeleteInfo) })
            }
        }

        // The button does not log out by itself; it only opens the confirm dialog below.
        OutlinedButton(onClick = { confirmLogout.value = true }, modifier = Modifier.fillMaxWidth()) { Text("退出登录") }
    }

    if (showAvatarEditor.value) {
        // Dismissing the editor clears only its own flag. onNeedLogin is passed straight through
        // from MeScreen.
        AvatarEditorDialog(session, onDismiss = { showAvatarEditor.value = false }, onNeedLogin = onNeedLogin)
    }

    if (showDeleteInfo.value) {
        // The same dismiss handler serves both a tap outside the dialog and the 知道了 button.
        val dismiss = remember { MeScreenDismissAction(showDeleteInfo) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("怎样注销账号") },
            text = { Text("注销需要人工核对身份。请通过联系页面提交申请，核实后我们会删除账号和相关数据。") },
            confirmButton = { TextButton(onClick = remember(ctx) { MeScreenContactAction(showDeleteInfo, ctx) }) { Text("联系我们") } },
            dismissButton = { TextButton(onClick = dismiss) { Text("知道了") } },
        )
    }

    if (confirmLogout.value) {
        // cancel is shared by a tap outside and 取消. The 退出 button gets LogoutConfirmAction with
        // both onLogout and the confirm flag.
        val cancel = remember { CancelLogoutAction(confirmLogout) }
        AlertDialog(
            onDismissRequest = cancel,
            title = { Text("退出登录？") },
            text = { Text("退出后要重新登录才能发起、报名活动和聊天。") },
            confirmButton = { TextButton(onClick = LogoutConfirmAction(onLogout, confirmLogout)) { Text("退出") } },
            dismissButton = { TextButton(onClick = cancel) { Text("取消") } },
        )
    }
}

/** 数量卡片：-1 表示没加载出来，显示成 —。 */
@Composable
private fun CountCard(title: String, count: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole card is the tap target, through JbCard's onClick.
    JbCard(modifier = modifier, onClick = onClick) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
            // Any negative count shows —, not only -1; zero and above are printed as numbers.
            Text(if (count < 0) "—" else count.toString(), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(title, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** 列表行：左标题，右侧可带一个值。 */
@Composable
private fun MeRow(title: String, value: String, onClick: () -> Unit) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = Space.m, vertical = Space.m),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            // Rows with a blank value draw no right-hand text, which is how the menu rows that
            // pass "" show only their title.
            if (value.isNotBlank()) {
                Text(value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Every row, including the last one in a card, is followed by a half-transparent divider.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    }
}
