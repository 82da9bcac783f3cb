package com.telravel.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.telravel.app.data.ApiClient
import com.telravel.app.data.ApiException
import com.telravel.app.data.ImagePrep
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 换头像弹窗。从相册挑一张 → 用 ImagePrep 压成 JPEG → 上传 →
 * 更新个人资料里的头像 → 存到本地会话。
 */
@Composable
fun AvatarEditorDialog(
    session: Session,
    onDismiss: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // The context is captured once and reused inside coroutines, both for the content resolver and
    // for the success toast.
    val ctx = LocalContext.current
    // Coroutines launched here are tied to the dialog's composition and are cancelled when it
    // leaves, which is why CancellationException is rethrown below rather than reported as an
    // error.
    val scope = rememberCoroutineScope()
    // Remembered, so one client bound to this session serves both the upload and the profile
    // update across recompositions.
    val client = remember { ApiClient(session) }

    // The picked Uri decides which branch the dialog shows: null gives the choose-a-photo prompt,
    // and non-null gives the preview with the confirm buttons.
    val picked = remember { mutableStateOf<Uri?>(null) }
    // Holds the prepared JPEG. It stays null while preparing or after a failure, which keeps the
    // confirm button disabled.
    val bytes = remember { mutableStateOf<ByteArray?>(null) }
    // preparing and uploading are separate busy flags. Every button checks both, so a new pick
    // cannot start during an upload and an upload cannot start while an image is being prepared.
    val preparing = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // An empty string means no error. Whenever this is non-blank, the confirm button label
    // switches to the retry wording.
    val error = remember { mutableStateOf("") }

    // A null uri means the user backed out of the system picker, and the current state is left
    // untouched.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The uri is set before preparation finishes, so the preview appears at once. bytes is
        // reset so that a previous image's data cannot be uploaded under the new preview.
        picked.value = uri
        bytes.value = null
        error.value = ""
        preparing.value = true
        scope.launch {
            try {
                // Reading and re-encoding run on the IO dispatcher, and the state holders are
                // assigned only after withContext returns.
                val jpg = withContext(Dispatchers.IO) {
                    ImagePrep.toJpegBytes(ctx.contentResolver, uri, 512)
                }
                // The size limit is 5 × 1024 × 1024 = 5,242,880 bytes of encoded output, so
                // 5,242,880 passes and 5,242,881 is rejected. Both rejections set an error and
                // clear picked, which returns the dialog to the chooser branch.
                if (jpg == null) {
                    error.value = "这张图读不出来，换一张试试"
                    picked.value = null
                } else if (jpg.size > 5 * 1024 * 1024) {
                    error.value = "这张图太大了，换一张（建议用手机截图或相册原图）"
                    picked.value = null
                } else {
                    bytes.value = jpg
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation of the dialog's scope is not treated as an
                // unreadable image.
                throw e
            } catch (e: Exception) {
                error.value = "这张图读不出来，换一张试试"
                picked.value = null
            } finally {
                // Runs on success, failure and cancellation alike, so the picker buttons never
                // stay locked.
                preparing.value = false
            }
        }
    }

    // Tapping outside or pressing back calls onDismiss even while an upload is running. Only the
    // Cancel button below is hidden during an upload.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(cardRadius),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "换头像",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )

                if (picked.value == null) {
                    Text(
                        "从相册选一张。头像会显示成圆形，中间部分最重要。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.Center,
                    )
                    // A rejected pick comes back here; say why.
                    if (error.value.isNotBlank()) {
                        Text(error.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                    }
                    // The button is disabled while preparing, and the click handler also checks
                    // both flags, so a launch is refused even if a click arrives before
                    // recomposition.
                    Button(
                        onClick = {
                            if (!preparing.value && !uploading.value) {
                                picker.launch(
                                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                )
                            }
                        },
                        enabled = !preparing.value,
                    ) { Text(if (preparing.value) "正在处理…" else "从相册选一张") }
                } else {
                    Box(
                        modifier = Modifier
                            .size(132.dp)
                            .clip(CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The preview loads the original Uri, not the prepared bytes. What is
                        // shown is cropped to the circle by ContentScale.Crop, while the upload
                        // uses the JPEG returned by ImagePrep.
                        AsyncImage(
                            model = picked.value,
                            contentDescription = "新头像预览",
                            modifier = Modifier.fillMaxSize().clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }

                    Text(
                        "头像会显示成圆形，中间部分最重要。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.Center,
                    )
                    // Shown when a replacement pick is being prepared while an earlier preview is
                    // still on screen.
                    if (preparing.value) {
                        Text(
                            "正在处理这张图…",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                    if (error.value.isNotBlank()) {
                        Text(error.value,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(Space.s),
                    ) {
                        // Reopening the picker goes through the same result callback, which clears
                        // bytes and error before preparing the new image.
                        OutlinedButton(
                            onClick = {
                                if (!preparing.value && !uploading.value) {
                                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                }
                            },
                            enabled = !uploading.value && !preparing.value,
                        ) { Text("换一张") }
                        // The early return prevents double submission. The bytes are read out of
                        // state before launching, so the coroutine uploads the data that was
                        // present at click time.
                        Button(
                            onClick = {
                                if (bytes.value == null || uploading.value) return@Button
                                uploading.value = true
                                error.value = ""
                                val data = bytes.value!!
                                scope.launch {
                                    try {
                                        // Each network step has its own try, so the two failures
                                        // get different messages. SessionExpired from either step
                                        // calls onNeedLogin and returns without calling onDismiss.
                                        val url = try {
                                            client.uploadImage(
                                                data,
                                                "avatar_${System.currentTimeMillis()}.jpg",
                                                "image/jpeg"
                                            )
                                        } catch (e: SessionExpired) {
                                            onNeedLogin(); return@launch
                                        } catch (e: CancellationException) {
                                            throw e
                                        } catch (e: Exception) {
                                            // ApiException messages are shown verbatim when
                                            // present. Any other failure, or an ApiException with
                                            // a blank message, falls back to the network message.
                                            error.value = if (e is ApiException && !e.message.isNullOrBlank()) e.message!!
                                                else "网络不通，头像没换成功。点这里重试"
                                            return@launch
                                        }
                                        // Reached only when the upload returned a URL, because
                                        // every failure path above returns from the launch.
                                        val profile = try {
                                            client.updateMe(url)
                                        } catch (e: SessionExpired) {
                                            onNeedLogin(); return@launch
                                        } catch (e: CancellationException) {
                                            throw e
                                        } catch (e: Exception) {
                                            // A non-blank exception message is appended after the
                                            // colon, for example "timeout" shows as
                                            // 头像保存失败：timeout. Otherwise 稍后再试 is appended.
                                            error.value = "头像保存失败：" + (e.message?.takeIf { it.isNotBlank() } ?: "稍后再试")
                                            return@launch
                                        }
                                        // The avatar returned in the profile is preferred. If it
                                        // is blank, the URL from the upload is stored instead.
                                        session.saveAvatar(profile.avatar.ifBlank { url })
                                        withContext(Dispatchers.Main) { Toast.makeText(ctx, "头像已更新", Toast.LENGTH_SHORT).show() }
                                        // The dialog closes itself only on full success. Every
                                        // failure path leaves it open with the error and the retry
                                        // label.
                                        onDismiss()
                                    } finally {
                                        // Cleared in finally, which also covers the early returns
                                        // for SessionExpired and errors, so the buttons re-enable.
                                        uploading.value = false
                                    }
                                }
                            },
                            enabled = !uploading.value && !preparing.value && bytes.value != null,
                        ) {
                            // Label priority: the uploading text first, then the retry text if an
                            // error is present, otherwise the default.
                            Text(
                                if (uploading.value) "正在上传…"
                                else if (error.value.isNotBlank()) "重试上传"
                                else "就用这张"
                            )
                        }
                    }
                    Text(
                        "头像会公开展示。请勿上传违法、色情、暴力或广告内容，违规账号会被封禁并保留证据。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                        textAlign = TextAlign.Center,
                    )
                }
                // Hidden during an upload so that Cancel cannot be tapped mid-request. This does
                // not block the dialog's own onDismissRequest.
                if (!uploading.value) {
                    TextButton(onClick = onDismiss) { Text("取消") }
                }
            }
        }
    }
}
