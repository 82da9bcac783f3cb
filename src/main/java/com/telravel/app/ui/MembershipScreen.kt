/*
 * Membership center: the user's level, the current subscription and the plans on offer. The three
 * requests run together; the page reloads on retry and whenever it resumes. Buying is not offered
 * in the app, so the plans are shown for reference only.
 */
package com.telravel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telravel.app.data.ApiClient
import com.telravel.app.data.MembershipLevel
import com.telravel.app.data.MembershipPlan
import com.telravel.app.data.MembershipSub
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** 会员中心的加载状态；Ok 带齐三份数据。 */
private sealed interface MembershipPageState {
    /**
     * Loading is a singleton with no data. Ok can only be built once all three responses are in
     * hand, and Failed carries the message from humanize.
     */
    object Loading : MembershipPageState
    class Ok(val level: MembershipLevel, val plans: List<MembershipPlan>, val sub: MembershipSub) : MembershipPageState
    class Failed(val msg: String) : MembershipPageState
}

/**
 * 会员中心：我的等级、订阅状态与可选套餐。App 内不提供购买。
 */
@Composable
fun MembershipScreen(session: Session, onBack: () -> Unit, onNeedLogin: () -> Unit) {
    // One ApiClient is built per screen composition and reused by every reload.
    val api = remember { ApiClient(session) }
    // The reload counter is the LaunchedEffect key. 0 means nothing has been requested yet, and
    // each increment, from resume or retry, starts a fresh load.
    val reload = remember { mutableStateOf(0) }
    // Delegated with by, so reads and writes of state go straight through the remembered
    // MutableState.
    var state by remember { mutableStateOf<MembershipPageState>(MembershipPageState.Loading) }
    // Rebuilt only when onBack changes. The system back gesture below calls onBack directly.
    val backIcon = remember(onBack) { MembershipBackIcon(onBack) }
    BackHandler { onBack() }

    // 每次回到前台都重新拉一遍，别处的变化（积分、订阅）能及时反映。注册时已在前台也会补发一次
    // ON_RESUME，所以第一次加载也由它触发。
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a different owner gets a fresh observer. The previous effect's
    // disposal result is run first.
    DisposableEffect(lifecycleOwner) {
        val bump = MembershipResumeReload(reload)
        val observer = LifecycleEventObserver { _, ev -> if (ev == Lifecycle.Event.ON_RESUME) bump() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned object, built from the owner and the observer, is the effect's
        // DisposableEffectResult.
        MembershipObserverDisposable(lifecycleOwner, observer)
    }

    // A new counter value cancels any load still running and starts over. For example, a quick
    // resume after a retry leaves only the newest load to finish.
    LaunchedEffect(reload.value) {
        if (reload.value == 0) return@LaunchedEffect // 等第一次 ON_RESUME，免得开页就拉两遍
        // When logged out, control goes to onNeedLogin and state is left untouched.
        if (!session.loggedIn) { onNeedLogin(); return@LaunchedEffect }
        // 已有内容时静默刷新，不闪回加载态
        if (state !is MembershipPageState.Ok) state = MembershipPageState.Loading
        // coroutineScope makes the three async calls its children. If one throws, the others are
        // cancelled and that exception comes out of coroutineScope into the catches below.
        try {
            // state is assigned only once all three awaits have returned, so a partly finished
            // load never shows.
            state = coroutineScope {
                val level = async { api.myLevel() }
                val plans = async { api.membershipPlans() }
                val sub = async { api.membershipSubscription() }
                MembershipPageState.Ok(level.await(), plans.await(), sub.await())
            }
        } catch (e: CancellationException) {
            // Cancellation from a newer reload or from leaving composition is rethrown, so it
            // never turns into a Failed page.
            throw e
        } catch (e: SessionExpired) {
            // An expired session hands off to login and keeps whatever state was showing.
            onNeedLogin()
        } catch (e: Exception) {
            // Any other failure replaces the page with the error block, even when an earlier load
            // had already shown content.
            state = MembershipPageState.Failed(humanize(e, "会员信息没加载出来"))
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("会员中心", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { backIcon() },
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // The subject is copied into s so the Failed and Ok branches can read their fields
            // after the smart cast.
            when (val s = state) {
                MembershipPageState.Loading -> LoadingBlock("正在加载会员信息…")
                is MembershipPageState.Failed -> ErrorBlock(s.msg, remember { MembershipRetryAction(reload) })
                is MembershipPageState.Ok -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(pagePad),
                    verticalArrangement = Arrangement.spacedBy(Space.m),
                ) {
                    // Fixed keys keep the level, subscription and header items stable across
                    // silent refreshes.
                    item(key = "level") { LevelCard(s.level) }
                    item(key = "sub") { SubscriptionCard(s.sub, s.plans) }
                    item(key = "plansTitle") {
                        Text(
                            "会员套餐",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(top = Space.s),
                        )
                    }
                    // An empty plan list gets a single placeholder item. Otherwise each plan
                    // becomes one unkeyed item.
                    if (s.plans.isEmpty()) {
                        item(key = "noPlans") { EmptyBlock("暂时没有可选的套餐") }
                    } else {
                        items(s.plans) { PlanCard(it) }
                    }
                    // The note is always the last item, after the plans or their placeholder.
                    item(key = "payNote") {
                        Text(
                            "App 内暂不支持购买会员。",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/** 等级卡：等级名、说明、积分和这一级的权益。 */
@Composable
private fun LevelCard(level: MembershipLevel) {
    // 服务端给的徽章色，解析不了就用主题色
    val badge = runCatching { Color(android.graphics.Color.parseColor(level.badgeColor)) }
        .getOrDefault(MaterialTheme.colorScheme.primary)
    // badge comes from runCatching, so a missing or malformed server colour quietly falls back to
    // the theme's primary colour.
    JbCard {
        Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
            Text("我的等级", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Lv.${level.level} ${level.levelName}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, color = badge)
            if (level.levelDesc.isNotBlank()) {
                Text(level.levelDesc, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("当前积分 ${level.currentPoints}", style = MaterialTheme.typography.bodyMedium)
            // The discount line appears only below 1.0. For example, 0.95 shows "活动折扣：9.5 折",
            // while 1.0 hides the line.
            if (level.discountRate < 1.0) {
                Text("活动折扣：${formatDiscount(level.discountRate)} 折", style = MaterialTheme.typography.bodySmall)
            }
            // matchBoost is a fraction shown as a rounded percent, so 0.15 becomes "+15%". Zero or
            // negative hides the line.
            if (level.matchBoost > 0.0) {
                Text("匹配靠前：+${Math.round(level.matchBoost * 100)}%", style = MaterialTheme.typography.bodySmall)
            }
            // The like bonus line appears only for a positive count.
            if (level.dailyLikeBonus > 0) {
                Text("每天多 ${level.dailyLikeBonus} 次点赞", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** 0.95 → 9.5，0.9 → 9 */
private fun formatDiscount(rate: Double): String {
    // The rate is scaled to hundredths, rounded, then divided by ten. So 0.95 becomes 95 and then
    // 9.5, 0.9 becomes 90 and then 9.0, and 0.875 becomes 88 and then 8.8.
    val tenths = Math.round(rate * 100) / 10.0
    // A whole number of tenths drops its ".0", so 9.0 prints as "9" while 9.5 keeps its decimal.
    return if (tenths % 1.0 == 0.0) tenths.toInt().toString() else tenths.toString()
}

/** 订阅卡：开通中的显示套餐与到期；没开通的如实说明。 */
@Composable
private fun SubscriptionCard(sub: MembershipSub, plans: List<MembershipPlan>) {
    JbCard {
        Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
            Text("我的订阅", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (sub.active) {
                // The plan's display name is looked up by code among the loaded plans. If none
                // matches, the raw planCode is shown.
                val planName = plans.firstOrNull { it.code == sub.planCode }?.name ?: sub.planCode
                Text("已开通 $planName", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The end date is appended only when non-blank, for example "剩余 12 天，" plus the
                // date plus "到期". The line turns the error colour when expiringSoon is set.
                Text(
                    "剩余 ${sub.remainDays} 天" + if (sub.currentPeriodEnd.isNotBlank()) "，${sub.currentPeriodEnd} 到期" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (sub.expiringSoon) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (sub.autoRenew) Text("已开启自动续费", style = MaterialTheme.typography.bodySmall)
            } else {
                Text("还没有开通会员", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** 套餐卡：名称、价格与周期、权益列表。只展示，不带购买。 */
@Composable
private fun PlanCard(plan: MembershipPlan) {
    JbCard {
        Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                Text(plan.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The 推荐 tag appears only on plans marked recommended.
                if (plan.recommended) OverlayTag("推荐", dark = true)
            }
            // With priceYuan 30, periodDays 30 and autoRenew set, this reads "¥30 / 30 天，自动续费".
            Text(
                "¥${plan.priceYuan} / ${plan.periodDays} 天" + if (plan.autoRenew) "，自动续费" else "",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Each benefit becomes its own bulleted line. An empty list adds no lines.
            plan.benefits.forEach {
                Text("· $it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
