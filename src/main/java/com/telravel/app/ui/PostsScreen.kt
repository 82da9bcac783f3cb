/*
 * The feed: pages of posts as cards under a header with the publish entry, and a load-more footer.
 * Page 1 comes from `load()`, which runs on first composition, when `refreshKey` or the reload
 * counter changes, and on pull-to-refresh. The list itself is built by PostsListContent; the
 * footer fetches the following pages into the same holders.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Post
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Page size for the first page in load() and for every later page in LoadingMoreFooter. pageNo
 * only lines up with the server's pages while both calls use this same value.
 */
private const val POSTS_PAGE_SIZE = 20

@Composable
fun PostsScreen(
    session: Session,
    refreshKey: Int,
    onOpen: (Long) -> Unit,
    onPublish: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // Built once, from the session given on first composition. remember has no key, so a different
    // session passed later does not rebuild the client.
    val api = remember { ApiClient(session) }
    // Scope tied to this composable. The load-more coroutines launched on it are cancelled when
    // PostsScreen leaves composition.
    val scope = rememberCoroutineScope()

    val posts = remember { mutableStateOf<List<Post>>(emptyList()) }
    val total = remember { mutableStateOf(0) }
    // The last page already merged into posts. load() resets it to 1, and loadMore asks for pageNo
    // + 1.
    val pageNo = remember { mutableStateOf(1) }
    // Starts true, so the first frame shows the spinner before the effect has run.
    val loading = remember { mutableStateOf(true) }
    // Tells the first load, which shows a full-screen spinner, apart from later reloads. In a
    // later reload loading is true again but the old list stays on screen.
    val loadedOnce = remember { mutableStateOf(false) }
    // An empty string means no error. Any non-blank text switches the body to the error block,
    // even if posts were loaded before.
    val error = remember { mutableStateOf("") }
    val loadingMore = remember { mutableStateOf(false) }
    val moreError = remember { mutableStateOf("") }
    // A counter whose value does not matter, only its changes. A bump restarts the LaunchedEffect
    // below, and it makes LoadingMoreFooter drop any page that was still in flight.
    val reload = remember { mutableStateOf(0) }

    // Shared by the effect and pull-to-refresh. It clears both error texts first, so a retry
    // starts clean, and on success it replaces the list with page 1 rather than appending.
    suspend fun load() {
        loading.value = true; error.value = ""; moreError.value = ""
        try {
            val p = api.posts(page = 1, size = POSTS_PAGE_SIZE)
            posts.value = p.list; total.value = p.total; pageNo.value = 1
            loadedOnce.value = true
        } catch (e: SessionExpired) {
            // No error text is set here. posts and loadedOnce keep their earlier values, so on a
            // first load the empty-state branch shows.
            onNeedLogin()
        } catch (e: CancellationException) {
            // Must come before the generic catch, since CancellationException is an Exception and
            // would otherwise show as a load failure when the effect restarts.
            throw e
        } catch (e: Exception) {
            error.value = humanize(e, "动态加载失败，请稍后重试")
        } finally {
            // Runs on every path, cancellation included, so the spinner never sticks.
            loading.value = false
        }
    }

    // Restarts, and so cancels any running load, whenever the caller's refreshKey or the reload
    // counter changes.
    LaunchedEffect(refreshKey, reload.value) { load() }

    // Pull-to-refresh calls load() directly and does not bump reload.
    JbPullRefresh(onRefresh = { load() }) {
        // Branch order matters. The first-load spinner wins, then any error, then the empty
        // prompt; only a non-empty list without an error reaches the last branch.
        when {
            loading.value && !loadedOnce.value -> LoadingBlock("看看大家在分享什么…")

            error.value.isNotBlank() -> LazyColumn(Modifier.fillMaxSize()) {
                // Retry bumps reload instead of calling load() here, so the effect owns the
                // request and cancels any earlier one.
                item { ErrorBlock(error.value) { reload.value++ } }
            }

            posts.value.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                item {
                    EmptyBlock(
                        title = "还没有动态",
                        hint = "分享一段旅途见闻，做第一个发动态的人。",
                        actionLabel = "发动态",
                        onAction = onPublish,
                    )
                }
            }

            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(pagePad),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = PostsListContent(
                    total, onPublish, reload, posts, onOpen, moreError, scope, loadingMore, api, onNeedLogin, pageNo,
                ),
            )
        }
    }
}

/** 列表头：标题 + 条数，刷新与发动态入口 */
@Composable
internal fun PostsHeader(totalState: MutableState<Int>, onCreate: () -> Unit, reloadState: MutableState<Int>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The count shows only when total is positive; with 0 the title stands alone.
        Text(
            if (totalState.value > 0) "旅途动态（${totalState.value}）" else "旅途动态",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
        )
        // Same effect as the error retry: restarts the load effect and voids any pending load-more
        // result.
        TextButton(onClick = { reloadState.value++ }) { Text("刷新") }
        Button(onClick = onCreate) { Text("发动态") }
    }
}

/** 一条动态卡片：作者、时间地点、正文摘要、前三张图、赞与评论数 */
@Composable
internal fun PostCard(post: Post, onClick: () -> Unit) {
    JbCard(onClick = onClick) {
        Column(verticalArrangement = Arrangement.spacedBy(Space.s)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                JbAvatar(post.authorNickname, post.authorAvatar, 36.dp)
                Column(Modifier.padding(start = Space.s)) {
                    Text(post.authorNickname, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
                    // Blank parts are dropped before joining. If relativeTime gives a blank and
                    // the location is "西湖", the line reads "西湖" with no separator, and if both are
                    // blank the Text is skipped.
                    val meta = listOf(relativeTime(post.createTime), post.location).filter { it.isNotBlank() }.joinToString(" · ")
                    if (meta.isNotBlank()) {
                        Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            if (post.content.isNotBlank()) {
                // The body is capped at four lines with an ellipsis; the full text is not shown on
                // the card.
                Text(
                    post.content,
                    color = MaterialTheme.colorScheme.onSurface, maxLines = 4, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (post.images.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                    // At most the first three images are drawn; any further ones are not shown on
                    // the card.
                    post.images.take(3).forEach { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(radiusBlock)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // Empty slots keep one or two images at a third of the width each.
                    repeat(3 - post.images.take(3).size) { Spacer(Modifier.weight(1f)) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both the label and its colour follow isLiked.
                Text(
                    if (post.isLiked) "已赞 ${post.likes}" else "赞 ${post.likes}",
                    color = if (post.isLiked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                Spacer(Modifier.width(Space.m))
                Text("评论 ${post.comments}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * 列表尾：正在载入 / 加载失败重试 / 加载更多 / 到底了。下一页取回后去重追加；
 * 请求途中若列表被重新加载（reload 变了），这页结果作废。
 */
@Composable
internal fun LoadingMoreFooter(
    moreErrorState: MutableState<String>,
    scope: CoroutineScope,
    loadingMoreState: MutableState<Boolean>,
    listState: MutableState<List<Post>>,
    totalState: MutableState<Int>,
    api: ApiClient,
    onNeedLogin: () -> Unit,
    reloadState: MutableState<Int>,
    pageNoState: MutableState<Int>,
) {
    // Returns early while a request is in flight or once the list is as long as total. For
    // example, 40 posts with total 40 does nothing. loadingMore is set before launch, so a double
    // tap cannot start two requests.
    fun loadMore() {
        if (loadingMoreState.value || listState.value.size >= totalState.value) return
        loadingMoreState.value = true; moreErrorState.value = ""
        scope.launch {
            // Snapshot of reload taken at the start. If a reload happens before the response
            // arrives, the page is discarded, and finally still clears the flag.
            val token = reloadState.value
            try {
                val p = api.posts(page = pageNoState.value + 1, size = POSTS_PAGE_SIZE)
                if (token == reloadState.value) {
                    // Dedupe by id. If the list holds ids 1–20 and page 2 returns 20–39, only
                    // 21–39 are appended.
                    val seen = listState.value.map { it.id }.toSet()
                    listState.value = listState.value + p.list.filter { it.id !in seen }
                    // total comes from the latest response, so the more button follows the newest
                    // count.
                    totalState.value = p.total
                    // Advances even if every post was a duplicate, so the next tap asks for the
                    // following page instead of repeating this one.
                    pageNoState.value += 1
                }
            } catch (e: SessionExpired) {
                onNeedLogin()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                moreErrorState.value = humanize(e, "加载更多失败")
            } finally {
                loadingMoreState.value = false
            }
        }
    }

    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        // In-flight spinner first, then the retry button, then "more" while size < total. The end
        // text appears only when something is listed, so an empty list with total 0 shows nothing
        // here.
        when {
            loadingMoreState.value -> LoadingBlock("正在载入…")

            moreErrorState.value.isNotBlank() ->
                OutlinedButton(onClick = { loadMore() }) {
                    Text("加载更多失败，点此重试", color = MaterialTheme.colorScheme.error)
                }

            listState.value.size < totalState.value ->
                OutlinedButton(onClick = { loadMore() }) {
                    Text("加载更多", color = MaterialTheme.colorScheme.primary)
                }

            listState.value.isNotEmpty() ->
                Text(
                    "—— 已经到底啦 ——",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
        }
    }
}
