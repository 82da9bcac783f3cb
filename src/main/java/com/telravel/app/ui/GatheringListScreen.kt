/*
 * Shows a paged list of public gatherings as cards, with an entry into the nearby view on top and
 * a load-more footer below. The first page comes from `load()`, which runs on first composition,
 * whenever `reloadKey` changes and on pull-to-refresh. Later pages come from `loadMore()`, which
 * appends to the same list state. All screen state lives in remembered `mutableStateOf` holders,
 * so each assignment recomposes the `when` branch and the footer that read it. Registered ids are
 * fetched after the list and only mark cards; failing to get them never shows an error.
 */
package com.telravel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Browse all public gatherings. Each card has a full-bleed cover header with the
 * time + category stamped onto it, then title / place and a social stamp row of
 * overlapping avatars + "几人报名" + a remaining "还差 N 人" label.
 */
@Composable
internal fun GatheringListScreen(
    session: Session,
    onOpen: (Long) -> Unit,
    onNeedLogin: () -> Unit,
    onCreate: () -> Unit = {},
    onOpenNearby: () -> Unit = {},
) {
    val client = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()

    val gatherings = remember { mutableStateOf<List<Gathering>>(emptyList()) }
    val total = remember { mutableStateOf(0) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val moreError = remember { mutableStateOf("") }
    val pageNo = remember { mutableStateOf(1) }
    // Bumped by the error block's retry, which reruns the `LaunchedEffect` below. `loadMore` also
    // reads it as a token to drop pages that finish after a reload began.
    val reloadKey = remember { mutableStateOf(0) }
    // 已报名的活动 id 集合（登录后取一次）—— 卡片上用来标"已报名"。
    val registeredIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    // 下拉刷新：首次加载完成后刷新不再闪骨架，列表原地更新（error 仍会露出来）。
    val loadedOnce = remember { mutableStateOf(false) }

    // Always starts again from page 1 and replaces the list, so a refresh also discards pages
    // appended by `loadMore`. `loading` stays true until the registration lookup has finished too.
    suspend fun load() {
        loading.value = true; error.value = ""; moreError.value = ""
        try {
            // `pageNo` goes back to 1 only on success. After a failure the old list and page
            // number stay as they were, but the error branch hides them.
            val p = client.gatherings(page = 1, size = 30)
            gatherings.value = p.list; total.value = p.total; pageNo.value = 1
            loadedOnce.value = true
        } catch (e: SessionExpired) {
            onNeedLogin()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.humanize()
        }
        // "已报名"是锦上添花——未登录直接跳过，登录后再多拉一次。
        if (!session.loggedIn) { registeredIds.value = emptySet(); loading.value = false; return }
        // Runs even when the list request failed. Any failure leaves the badge set empty rather
        // than setting `error`.
        registeredIds.value = runCatching { client.myRegistrations().map { it.id }.toSet() }.getOrDefault(emptySet())
        loading.value = false
    }

    // Reload whenever reloadKey changes (and on first composition).
    LaunchedEffect(reloadKey.value) { load() }

    // Pull-to-refresh calls `load` directly without changing `reloadKey`.
    JbPullRefresh(onRefresh = { load() }) {
        when {
            // The loading block appears only before the first successful load. Later reloads keep
            // the current list visible while `loading` is true.
            loading.value && !loadedOnce.value -> LoadingBlock("看看有什么局…")

            // Checked before the list, so any load error replaces the list even after an earlier
            // success. It sits in a `LazyColumn` so the block can still be pulled to refresh.
            error.value.isNotBlank() -> LazyColumn(Modifier.fillMaxSize()) {
                item {
                    ErrorBlock(error.value) { reloadKey.value++ }
                }
            }

            // Shown when a load succeeded but returned nothing. The action hands off to
            // `onCreate`.
            gatherings.value.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                item {
                    EmptyBlock(
                        title = "还没有聚会",
                        hint = "等达人发起第一场自由行、拼桌或观影。",
                        actionLabel = "发起聚会",
                        onAction = onCreate,
                    )
                }
            }

            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(pagePad), verticalArrangement = Arrangement.spacedBy(12.dp),
                content = GatheringListScreenBlock(
                    onOpenNearby, total, onCreate, gatherings, onOpen, registeredIds, moreError, scope,
                    loadingMore, client, onNeedLogin, reloadKey, pageNo,
                ),
            )
        }
    }
}

/** 列表头：附近入口，下面是「发起中」标题和开局按钮。 */
@Composable
internal fun GatheringListHeader(onOpenNearby: () -> Unit, total: MutableState<Int>, onCreate: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        NearbyEntryRow(onOpenNearby)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The count is shown only when the server reported a total above zero.
            Text(
                text = if (total.value > 0) "发起中（${total.value}）"
                else "发起中",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge,
            )
            TextButton(onClick = onCreate, content = createGatheringLabel)
        }
    }
}

/** 列表尾：翻页中、翻页失败重试、加载更多或到底；翻页请求也在这里发。 */
@Composable
internal fun GatheringListFooter(
    moreError: MutableState<String>,
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    gatherings: MutableState<List<Gathering>>,
    total: MutableState<Int>,
    client: ApiClient,
    onNeedLogin: () -> Unit,
    reloadKey: MutableState<Int>,
    pageNo: MutableState<Int>,
) {
    fun loadMore() {
        // Two guards: one stops a second tap from starting a parallel request, the other stops
        // requests once the list holds `total` items. Example: 30 loaded with a total of 30 means
        // nothing is sent.
        if (loadingMore.value || gatherings.value.size >= total.value) return
        loadingMore.value = true; moreError.value = ""
        scope.launch {
            // If `reloadKey` changes, or a pull to refresh replaces the list, before the page
            // arrives, the result is thrown away, so a stale page is never appended to a freshly
            // reloaded list.
            val token = reloadKey.value
            val shown = gatherings.value
            try {
                val p = client.gatherings(page = pageNo.value + 1, size = 30)
                if (token == reloadKey.value && shown === gatherings.value) {
                    // Ids already shown are filtered out, because the lazy list below uses `id` as
                    // its item key and keys must be unique. Example: with 30 shown and page 2
                    // returning 15 items, one of them a repeat, only 14 are appended.
                    val seen = gatherings.value.map { it.id }.toSet()
                    gatherings.value = gatherings.value + p.list.filter { it.id !in seen }
                    // The page number advances only after a successful, current append, so a retry
                    // after an error asks for the same page again.
                    pageNo.value += 1
                }
            } catch (e: SessionExpired) {
                onNeedLogin()
            } catch (e: Exception) {
                moreError.value = e.humanize()
            } finally {
                // Cleared in every outcome so the footer leaves its loading state and the buttons
                // work again.
                loadingMore.value = false
            }
        }
    }

    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        // Order of priority: a page in flight, then a paging error with retry,
        // then more available, then the end marker. Paging errors show only here
        // and do not replace the list.
        when {
            loadingMore.value -> LoadingBlock("正在载入…")

            moreError.value.isNotBlank() ->
                OutlinedButton(onClick = { loadMore() }) {
                    Text(
                        "加载更多失败，点此重试",
                        color = MaterialTheme.colorScheme.error,
                    )
                }

            gatherings.value.size < total.value ->
                OutlinedButton(onClick = { loadMore() }) {
                    Text(
                        "加载更多",
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

            // Guarded on a non-empty list so the end marker never appears beneath
            // an empty result.
            gatherings.value.isNotEmpty() ->
                Text(
                    "—— 已经到底啦 ——",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
        }
    }
}

@Composable
private fun NearbyEntryRow(onClick: () -> Unit) {
    JbCard(onClick = onClick, padding = 0.dp) {
        Row(Modifier.fillMaxWidth().padding(Space.m), verticalAlignment = Alignment.CenterVertically) {
            // The fixed 48dp tile keeps its size, and the text column takes the rest of the row.
            Column(
                Modifier.width(48.dp).height(48.dp).clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.06f)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text("GPS", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.width(Space.s))
            Column(Modifier.weight(1f)) {
                Text("附近线下局", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                Text("按距离找大馆子、店家和低风险局", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** One public gathering card. */
@Composable
internal fun GatheringCard(g: Gathering, joined: Boolean, onClick: () -> Unit) {
    // Both parts may be blank, and the stamp below handles that case.
    val (day, hm) = splitTime(g.startTime)
    JbCard(onClick = onClick, padding = 0.dp) {
        Column {
            // ── Cover header: cover block with time + category stamped on it ──
            Box {
                CoverBlock(
                    category = g.category,
                    modifier = Modifier.fillMaxWidth().height(96.dp),
                    shape = RoundedCornerShape(topStart = radiusCard, topEnd = radiusCard),
                )
                Row(
                    Modifier.fillMaxWidth().padding(Space.s),
                    horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top,
                ) {
                    // Blank parts are dropped before joining. If only one part is present it shows
                    // alone, and if both are blank no time tag appears.
                    val stamp = listOf(day, hm).filter { it.isNotBlank() }.joinToString(" ")
                    if (stamp.isNotBlank()) OverlayTag(stamp, dark = false)
                    // A category that is present but unknown still gets a tag, with the fallback
                    // label from `categoryLabel`.
                    if (g.category.isNotBlank()) OverlayTag(categoryLabel(g.category), dark = true)
                }
            }

            Column(Modifier.padding(Space.m)) {
                Text(
                    g.title,
                    color = MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                // City and location are joined with " · " and blanks are skipped. Example: a blank
                // city with a location set shows just the location, and if both are blank the line
                // is omitted.
                val place = listOfNotNull(g.city.takeIf { it.isNotBlank() }, g.location.takeIf { it.isNotBlank() })
                    .joinToString(" · ")
                if (place.isNotBlank()) {
                    Text(
                        place,
                        modifier = Modifier.padding(top = Space.xs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Social stamp: avatar cluster + sign-up count + remaining "还差 N 人".
                Row(
                    Modifier.fillMaxWidth().padding(top = Space.m),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    AvatarStack(g.joinedCount)
                    val hot = g.joinedCount > 0
                    Text(
                        if (hot) "已报名 ${g.joinedCount} 人"
                        else "还没人报名",
                        modifier = Modifier.padding(start = Space.s),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Takes up the free width, pushing the joined badge and the remaining-seats
                    // label to the far end of the row.
                    Spacer(Modifier.weight(1f))
                    // `joined` comes from the registered-id set loaded in `load`, so it is false
                    // for logged-out users.
                    if (joined) {
                        Box(
                            Modifier.background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(50))
                                .padding(horizontal = Space.s, vertical = 2.dp),
                        ) {
                            Text(
                                "已报名",
                                color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Spacer(Modifier.width(Space.s))
                    }
                    // Clamped at zero so an over-full gathering reads as full. Example: 6 max with
                    // 2 joined gives "还差 4 人", while 6 max with 8 joined gives 0, shown as "已满员".
                    val remaining = (g.maxParticipants - g.joinedCount).coerceAtLeast(0)
                    Text(
                        if (remaining > 0) "还差 $remaining 人" else "已满员",
                        color = if (remaining > 0) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/**
 * 开始时间拆成「日期」「钟点」两段（如 "06-01" 与 "19:30"）；解析不了时按原文的日期、时间两截拆，
 * 2000 年以前视为没填，两段都空。
 */
private fun splitTime(raw: String): Pair<String, String> {
    val t = parseServerTime(raw)
        ?: return raw.trim().replace('T', ' ').split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.take(5) }
    if (t.year < 2000) return "" to ""
    return t.format(DateTimeFormatter.ofPattern("MM-dd")) to clockOf(raw)
}

/**
 * Uppercasing first makes the match case-insensitive, so "meal" and "Meal" both map like "MEAL".
 * Any other value falls back to the generic label.
 */
private fun categoryLabel(raw: String): String = when (raw.uppercase()) {
    "MEAL" -> "吃饭搭子"
    "TRAVEL" -> "出行"
    "MOVIE" -> "电影拼场"
    "SPORT" -> "运动"
    else -> "局"
}
