/*
 * One post by id: its text, images, likes and the comments with their replies, plus the comment
 * bar at the bottom. A LaunchedEffect keyed on the id and a reload counter loads the post, then its
 * comments; a failed comment load only shows the retry line in the list. The list is built by
 * PostDetailListContent and the bar by PostCommentInputBar; liking, deleting and sending go
 * through toggleLike, removeComment and createComment below, all writing into the shared holders.
 */
package com.telravel.app.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Post
import com.telravel.app.data.PostComment
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every piece of screen state is a remembered MutableState holder, and the holders themselves are
 * passed into the helper classes and functions. Those helpers write straight back into them, and
 * the screen recomposes from the new values.
 */
@Composable
fun PostDetailScreen(
    session: Session,
    id: Long,
    onBack: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // Remembered without keys, so the client built from the session given at first composition is
    // kept for as long as this screen stays composed.
    val api = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val postState = remember { mutableStateOf<Post?>(null) }
    val comments = remember { mutableStateOf<List<PostComment>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val commentError = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }
    val liking = remember { mutableStateOf(false) }
    val sendTip = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val replyTo = remember { mutableStateOf<PostComment?>(null) }
    val pendingDelete = remember { mutableStateOf<PostComment?>(null) }
    val deletingId = remember { mutableStateOf<Long?>(null) }
    val showReport = remember { mutableStateOf(false) }

    // Changing id cancels the running load and starts a new one, and incrementing reload reruns
    // the load for the same id. The error block's retry does that increment.
    LaunchedEffect(id, reload.value) {
        // A previously loaded post is not cleared here, so a reload with a post already present
        // keeps showing the list instead of the loading block.
        loading.value = true; error.value = ""
        try {
            postState.value = api.postDetail(id)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so a load cancelled by a key
            // change is never turned into an error message.
            throw e
        } catch (e: SessionExpired) {
            // On session expiry only the login callback runs and error stays blank, so the comment
            // fetch below is still attempted.
            onNeedLogin()
        } catch (e: Exception) {
            error.value = humanize(e, "动态加载失败，请稍后重试")
        }
        // Comments are fetched only when the post fetch left no error, so a failed post load never
        // makes a second request.
        if (error.value.isBlank()) {
            try {
                comments.value = api.comments(id)
                // Clearing the comment error on success removes the retry line left by an earlier
                // failed attempt.
                commentError.value = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: SessionExpired) {
                onNeedLogin()
            } catch (e: Exception) {
                commentError.value = humanize(e, "评论加载失败")
            }
        }
        // Reached after both steps whether they succeeded or failed. A cancelled run skips it, and
        // the run that replaces it sets the flag again.
        loading.value = false
    }

    // Replies hang under the top-level comment their parent chain starts from; top-level
    // comments map to null. Everything is shown oldest first.
    val sorted = comments.value.sortedWith(PostCommentIdComparator())
    // The parent walk below looks each parent id up here.
    val byId = sorted.associateBy { it.id }
    // Each comment's parent chain is followed up to the last comment present in the list. For a(1,
    // no parent), b(2, parent 1) and c(3, parent 2), c starts at 2, moves up to 1, stops because 1
    // has no parent, and maps to 1. b also maps to 1, and a maps to null.
    val rootIdOf: Map<Long, Long?> = sorted.associate { c ->
        var root = c.parentId
        while (root != null) {
            // When a parent id is not in the loaded list the walk stops on that id. The reply then
            // maps to an id that no top-level comment has, so it is grouped under none of them.
            val up = byId[root]?.parentId ?: break
            root = up
        }
        c.id to root
    }
    val tops = sorted.filter { it.parentId == null }
    // Each call scans the whole sorted list, so the replies for every top-level comment come from
    // one pass over all comments.
    val repliesOf: (Long) -> List<PostComment> = { topId -> sorted.filter { rootIdOf[it.id] == topId } }
    // When logged out, 0 is used in place of the session's user id.
    val mineId = if (session.loggedIn) session.userId else 0L

    // Reading the holder once into a local lets the null checks below smart-cast post to non-null.
    val post = postState.value
    // The dialog needs the loaded post's author and id. On success it closes and shows the
    // returned message as a short toast.
    if (showReport.value && post != null) {
        ReportDialog(
            session, post.authorUserId, post.authorNickname,
            "post", post.id,
            { showReport.value = false }, onNeedLogin,
            { msg -> showReport.value = false; Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() },
        )
    }

    // The dialog stays up while pendingDelete holds a target. The body text warns that replies go
    // too only when the target is top-level.
    pendingDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = DismissDeleteDialog(pendingDelete),
            title = { Text("删除这条评论？") },
            text = { Text(if (target.parentId == null) "评论下的回复会一起删除，删除后不能恢复。" else "删除后不能恢复。") },
            confirmButton = {
                TextButton(
                    onClick = ConfirmDeleteCommentAction(
                        target, pendingDelete, scope, deletingId, sendTip, api, onNeedLogin, comments, rootIdOf, postState,
                    ),
                    content = PostDetailScreenSingletons.deleteLabel,
                )
            },
            dismissButton = { TextButton(onClick = DismissDeleteDialog(pendingDelete)) { Text("取消") } },
        )
    }

    // The comment bar is placed in the bottom slot only once a post is loaded, so it is absent
    // while loading or after a failed load.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("动态详情") },
                navigationIcon = { BackButtonContent(onBack) },
                actions = { TopBarReportButton(post, session, showReport)(this) },
            )
        },
        bottomBar = {
            if (post != null) {
                Surface(shadowElevation = 8.dp) {
                    // A new bar object is built on each recomposition and invoked right away. It
                    // reads and writes the same holders as the list.
                    PostCommentInputBar(
                        sendTip, replyTo, draft, sending, session, onNeedLogin, scope, api, id, postState, comments, commentError,
                    )()
                }
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Branch order matters. A first load shows the loading block. After a failure the
            // error block wins even if a post is present. The list shows only when neither
            // applies.
            when {
                loading.value && post == null -> LoadingBlock()
                error.value.isNotBlank() -> ErrorBlock(error.value) { reload.value++ }
                post != null -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = pagePad, vertical = Space.m),
                    content = PostDetailListContent(
                        tops, post, session, onNeedLogin, scope, postState, liking, api, sendTip, commentError, reload,
                        mineId, repliesOf, deletingId, replyTo, pendingDelete,
                    ),
                )
            }
        }
    }
}

/** 帖子本体：作者、时间地点、正文、全部图片，点赞与评论数 */
@Composable
internal fun PostDetailHeaderItem(
    post: Post,
    session: Session,
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    postState: MutableState<Post?>,
    likingState: MutableState<Boolean>,
    api: ApiClient,
    sendTipState: MutableState<String>,
) {
    // The header keeps a medium gap between the author row, text, images and like row, plus bottom
    // padding before the comments.
    Column(Modifier.fillMaxWidth().padding(bottom = Space.m), verticalArrangement = Arrangement.spacedBy(Space.m)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            JbAvatar(post.authorNickname, post.authorAvatar, 40.dp)
            Column(Modifier.padding(start = Space.s)) {
                Text(post.authorNickname, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
                // Blank parts are dropped before joining with " · ". With a blank location only
                // the time remains, and when both are blank the line is skipped.
                val meta = listOf(relativeTime(post.createTime), post.location).filter { it.isNotBlank() }.joinToString(" · ")
                if (meta.isNotBlank()) {
                    Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        if (post.content.isNotBlank()) {
            Text(post.content, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
        }
        // Every image is full width, capped at 360dp high and cropped to fit. Descriptions are
        // numbered from 1.
        post.images.forEachIndexed { i, url ->
            AsyncImage(
                model = url,
                contentDescription = "图片 ${i + 1}",
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).clip(RoundedCornerShape(radiusBlock)),
                contentScale = ContentScale.Crop,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Remembered without keys, so the action keeps the arguments from this item's first
            // composition and reads the post through postState at click time.
            val toggle = remember { ToggleLikeAction(session, onNeedLogin, scope, postState, likingState, api, sendTipState) }
            // Disabled while a like request is running, which blocks a second toggle before the
            // first returns.
            OutlinedButton(onClick = toggle, enabled = !likingState.value) {
                Text(
                    if (post.isLiked) "已赞 ${post.likes}" else "点赞 ${post.likes}",
                    color = if (post.isLiked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.width(Space.m))
            Text("评论 ${post.comments}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** 还没有评论时的占位 */
@Composable
internal fun PostDetailCommentEmpty() {
    EmptyBlock(title = "还没有评论", hint = "说说你的看法，做第一个评论的人。")
}

/** 一行评论或回复：头像、昵称、时间、正文，回复 / 删除（仅本人）入口 */
@Composable
internal fun CommentRow(
    comment: PostComment,
    mine: Boolean,
    deleting: Boolean,
    isReply: Boolean,
    onReply: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Replies get a smaller avatar, 24dp against 32dp, so they read as nested under their
        // top-level comment.
        JbAvatar(comment.nickname, comment.avatar, if (isReply) 24.dp else 32.dp)
        Column(Modifier.weight(1f).padding(start = Space.s)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    comment.nickname, Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium,
                )
                Text(relativeTime(comment.createTime), color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            }
            Text(comment.content, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onReply) { Text("回复") }
                if (mine) {
                    // Only the author's own comments get a delete button. It is disabled and
                    // relabelled while that comment's delete request runs.
                    TextButton(onClick = onDelete, enabled = !deleting) { Text(if (deleting) "删除中…" else "删除") }
                }
            }
        }
    }
}

/**
 * 发评论（或回复）：PostCommentInputBar 的发送按钮同一套流程，供 SendCommentAction 调用。
 * 未登录去登录；空稿或发送中直接返回；成功后清稿、清回复对象、评论数 +1 并把新评论放在最前。
 */
internal fun sendComment(
    session: Session,
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    sendTip: MutableState<String>,
    replyTo: MutableState<PostComment?>,
    api: ApiClient,
    postId: Long,
    post: MutableState<Post?>,
    comments: MutableState<List<PostComment>>,
    commentError: MutableState<String?>,
) {
    // A logged-out user is sent to login before the draft is even read, so nothing is trimmed or
    // sent.
    if (!session.loggedIn) { onNeedLogin(); return }
    val t = draft.value.trim()
    // A blank draft or a send already in flight returns without touching any state.
    if (t.isEmpty() || sending.value) return
    sending.value = true
    sendTip.value = ""
    scope.launch {
        // The text is cut to 500 characters. The reply target is read when the coroutine runs, not
        // at the time of the call.
        api.createComment(session, postId, t.take(500), replyToId = replyTo.value?.id).onSuccess { c ->
            draft.value = ""
            replyTo.value = null
            // A loaded post with 7 comments becomes a copy with 8. A null post stays null.
            post.value = post.value?.let { it.copy(comments = it.comments + 1) }
            comments.value = listOf(c) + comments.value
            commentError.value = ""
        }.onFailure {
            sendTip.value = "发送失败，请检查网络"
        }
        // Reset after either outcome, so a later send can go through.
        sending.value = false
    }
}

/**
 * 发一条评论并把它作为本地的 PostComment 返回：id 来自服务端，作者取当前会话，时间取此刻。
 */
internal suspend fun ApiClient.createComment(
    session: Session,
    postId: Long,
    content: String,
    replyToId: Long?,
): Result<PostComment> = runCatching {
    // Only the new id comes from the server. The rest of the comment is filled in from the session
    // and the arguments.
    val newId = addComment(postId, content, replyToId)
    // The time is the device clock in the Asia/Shanghai zone, written as an ISO-8601 local
    // date-time without an offset.
    PostComment(
        id = newId,
        userId = session.userId,
        parentId = replyToId,
        content = content,
        createTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).toString(),
        nickname = session.nickname,
        avatar = session.avatar,
    )
}

/** 点赞 / 取消点赞：未登录去登录；成功后就地改 isLiked 与点赞数，失败把原因写进 sendTip */
internal fun toggleLike(
    session: Session,
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    postState: MutableState<Post?>,
    likingState: MutableState<Boolean>,
    api: ApiClient,
    sendTipState: MutableState<String>,
) {
    if (!session.loggedIn) { onNeedLogin(); return }
    // Without a loaded post there is nothing to like, so the call returns without starting a
    // request.
    val p = postState.value ?: return
    if (likingState.value) return
    // The request sends the opposite of the current state, so an unliked post is liked and a liked
    // one is unliked.
    val like = !p.isLiked
    likingState.value = true
    scope.launch {
        try {
            api.like(p.id, like)
            // The latest post in the holder is copied, not the snapshot taken before the request.
            // Unliking a post that shows 0 likes stays at 0 because of the clamp.
            postState.value = postState.value?.let {
                it.copy(isLiked = like, likes = (it.likes + if (like) 1 else -1).coerceAtLeast(0))
            }
        } catch (e: SessionExpired) {
            onNeedLogin()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            sendTipState.value = humanize(e, "操作失败，请稍后再试")
        } finally {
            // In finally, so the like button re-enables after success, failure or cancellation.
            likingState.value = false
        }
    }
}

/**
 * 删除一条评论：标记 deletingId，请求成功后把它、它的直接回复以及（顶层评论时）整串回复从列表里去掉，
 * 评论数减去去掉的条数；失败把原因写进 sendTip。
 */
internal fun removeComment(
    scope: CoroutineScope,
    deletingId: MutableState<Long?>,
    sendTip: MutableState<String>,
    api: ApiClient,
    onNeedLogin: () -> Unit,
    comments: MutableState<List<PostComment>>,
    rootIdOf: Map<Long, Long?>,
    post: MutableState<Post?>,
    target: PostComment,
) {
    // Set before the coroutine starts, so the row shows its deleting state for the whole request.
    deletingId.value = target.id
    scope.launch {
        try {
            api.deleteComment(target.id)
            val before = comments.value
            // Drops the target, its direct replies and every comment whose chain ends at it.
            // Deleting top-level comment 1 with reply 2 (parent 1) and reply 3 (parent 2) removes
            // all three.
            val after = before.filter { it.id != target.id && it.parentId != target.id && rootIdOf[it.id] != target.id }
            comments.value = after
            val removed = before.size - after.size
            // The count drops by the number removed, so 10 becomes 7 in that case, clamped at 0.
            post.value = post.value?.let { it.copy(comments = (it.comments - removed).coerceAtLeast(0)) }
        } catch (e: SessionExpired) {
            onNeedLogin()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            sendTip.value = humanize(e, "删除失败，请稍后再试")
        } finally {
            // Cleared after any outcome, which re-enables that row's delete button.
            deletingId.value = null
        }
    }
}
