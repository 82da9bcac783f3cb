/*
 * Publishing a post: a text field and up to nine images picked with the system photo picker. The
 * bottom bar (PublishPostBottomBar) starts `publish`, which reads each picked image from
 * its content URI, uploads it, then publishes the text with the returned URLs. Leaving goes
 * through `requestBack`, which asks first once anything was edited.
 */
package com.telravel.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import com.telravel.app.data.ApiException
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 一条动态最多带的图片数 */
private const val MAX_POST_IMAGES = 9

/**
 * Holds all editing state for one post and hands the same MutableState objects to the bottom bar
 * and to publish, so a change made in either place shows up in the other on the next
 * recomposition.
 */
@Composable
fun PublishPostScreen(
    session: Session,
    onBack: () -> Unit,
    onPublished: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // The client is built on first composition and kept across recompositions; because remember
    // has no key, a different session passed in later does not rebuild it.
    val api = remember { ApiClient(session) }
    // Coroutines started by publish run in this composition-bound scope, so leaving the screen
    // cancels an upload in progress.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // These states survive recomposition but not activity recreation, since they use remember and
    // not rememberSaveable.
    val content = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val tip = remember { mutableStateOf("") }
    val progress = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val dirty = remember { mutableStateOf(false) }
    // Set only by requestBack; while true, the discard dialog below is shown.
    val confirmDiscard = remember { mutableStateOf(false) }

    // Picks beyond the limit are dropped; the picker itself is also capped at the limit.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(MAX_POST_IMAGES)) { uris ->
        if (uris.isNotEmpty()) {
            // New picks are appended after the existing ones before the cut, so the earlier images
            // win. With 7 already picked and 4 new, only the first 2 new ones are kept. Duplicate
            // URIs are not removed.
            picked.value = (picked.value + uris).take(MAX_POST_IMAGES)
            dirty.value = true
        }
    }

    // The system back gesture takes the same path as the on-screen back actions, so unsaved edits
    // always get the prompt. This also applies while a publish is running.
    BackHandler { requestBack(onBack, dirty, confirmDiscard) }

    // Composing the dialog only when the flag is true keeps it out of the tree otherwise. Clearing
    // the flag is enough to close it.
    if (confirmDiscard.value) {
        AlertDialog(
            onDismissRequest = DismissDiscardDialog(confirmDiscard),
            title = { Text("放弃这条动态？") },
            text = { Text("写好的内容和选的图片都不会保存。") },
            confirmButton = { TextButton(onClick = ConfirmBackAction(onBack, confirmDiscard)) { Text("放弃") } },
            dismissButton = { TextButton(onClick = CancelDiscardAction(confirmDiscard)) { Text("继续编辑") } },
        )
    }

    // The bottom bar sits outside the scrolling column, so the publish button stays visible
    // however long the text grows.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("发动态") },
                navigationIcon = { BackIconButton(onBack, dirty, confirmDiscard) },
                actions = { PublishPostTopBarActions(onBack, dirty, confirmDiscard)() },
            )
        },
        bottomBar = {
            Surface(shadowElevation = 8.dp) {
                // A new bar object is built on every recomposition and invoked at once with (). It
                // keeps no state of its own beyond the shared states passed in.
                PublishPostBottomBar(
                    tip, MAX_POST_IMAGES, progress, picked, session, onNeedLogin, scope,
                    content, sending, api, onPublished, ctx, dirty,
                )()
            }
        },
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(pagePad),
            verticalArrangement = Arrangement.spacedBy(Space.m),
        ) {
            // The field is disabled while sending, so the text cannot change during an upload.
            // publish has already captured its trimmed copy.
            OutlinedTextField(
                value = content.value,
                onValueChange = PostContentChangeHandler(content, tip, dirty),
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                placeholder = { Text("分享旅途中的见闻、美食和风景…") },
                enabled = !sending.value,
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(Space.s),
            ) {
                // Each picked URI becomes an 88dp square thumbnail. Crop fills the square and cuts
                // off any overflow.
                picked.value.forEach { uri ->
                    Box(Modifier.size(88.dp).clip(RoundedCornerShape(radiusBlock))) {
                        AsyncImage(
                            model = uri,
                            contentDescription = "已选图片",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        // Removal is disabled while sending. publish iterates a snapshot of the
                        // list taken when it starts, not the live list.
                        IconButton(
                            onClick = RemovePickedUri(uri, picked, dirty),
                            enabled = !sending.value,
                            modifier = Modifier.align(Alignment.TopEnd).size(28.dp),
                        ) {
                            Icon(
                                Icons.Default.Close, "移除图片",
                                Modifier.size(18.dp).clip(RoundedCornerShape(50))
                                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)),
                            )
                        }
                    }
                }
                // The add tile is hidden once the limit is reached, so nine thumbnails leave no
                // way to open the picker.
                if (picked.value.size < MAX_POST_IMAGES) {
                    Column(
                        Modifier.size(88.dp).clip(RoundedCornerShape(radiusBlock))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable(enabled = !sending.value, onClick = LaunchImagePicker(launcher)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(Icons.Default.Add, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("添加图片", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/** 离开：改过内容先弹窗确认，否则直接返回 */
internal fun requestBack(onBack: () -> Unit, dirty: MutableState<Boolean>, confirmDiscard: MutableState<Boolean>) {
    // When there are no edits, onBack runs directly and no dialog state is touched.
    if (dirty.value) confirmDiscard.value = true else onBack()
}

/**
 * 发布：未登录去登录；否则逐张读图上传（progress 显示第几张），再带着图片地址发帖。
 * 成功后清掉 dirty 并回调 onPublished；失败把原因写进 tip，内容与图片都保留。
 */
internal fun publish(
    session: Session,
    onNeedLogin: () -> Unit,
    scope: CoroutineScope,
    content: MutableState<String>,
    tip: MutableState<String>,
    sending: MutableState<Boolean>,
    api: ApiClient,
    onPublished: () -> Unit,
    picked: MutableState<List<Uri>>,
    ctx: Context,
    progress: MutableState<String>,
    dirty: MutableState<Boolean>,
) {
    // The login check comes before the text check and before sending is set, so a logged-out tap
    // changes no state.
    if (!session.loggedIn) { onNeedLogin(); return }
    val text = content.value.trim()
    // The sending guard stops a second tap that arrives before recomposition has disabled the
    // button.
    if (text.isEmpty() || sending.value) return
    // This flag is set synchronously, before launch, so any publish call that follows returns at
    // the guard above.
    sending.value = true
    tip.value = ""
    scope.launch {
        try {
            // Takes one snapshot of the picked list. The upload count and the URL order follow the
            // picked order.
            val uris = picked.value
            // Uploads run one after another, because each upload is awaited inside mapIndexed.
            // With 3 images, progress reads 1/3, then 2/3, then 3/3. With no images, urls is empty
            // and the post carries no images.
            val urls = uris.mapIndexed { i, uri ->
                progress.value = "正在上传图片 ${i + 1}/${uris.size}…"
                // The subtype names the upload. For the second image with type image/png, the name
                // is post_2.png. When no type is known, the name ends in .jpeg.
                val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
                // The file is read on the IO dispatcher and loaded fully into memory. A null
                // stream throws, which stops the remaining uploads.
                val bytes = withContext(Dispatchers.IO) {
                    ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } ?: throw ApiException("第 ${i + 1} 张图片读取失败，请重新选择")
                api.uploadImage(bytes, "post_${i + 1}.${mime.substringAfter('/')}", mime)
            }
            // Clearing progress here lets the image count return while the final post request is
            // still pending.
            progress.value = ""
            api.publishPost(text, urls)
            // dirty is cleared before the callback, so any back request made afterwards leaves
            // without the discard prompt.
            dirty.value = false
            onPublished()
        } catch (e: SessionExpired) {
            // An expired session sends the user to log in and leaves tip empty.
            onNeedLogin()
        } catch (e: CancellationException) {
            // Rethrowing keeps cancellation from being shown as a publish error. The finally block
            // still runs.
            throw e
        } catch (e: Exception) {
            tip.value = humanize(e, "发布失败，请稍后再试")
        } finally {
            // Runs on every path: success, failure, expired session and cancellation. It
            // re-enables the button, the text field and the image controls.
            progress.value = ""
            sending.value = false
        }
    }
}
