/*
 * Runs the in-app update flow for one remote release. It downloads the package through
 * ApkInstaller with the expected SHA-256, then hands the verified file to the system installer. A
 * set of Compose state flags decides which blocks and buttons render, and each action function
 * only changes those flags. The usual path is startOrConfirm, sometimes through the cellular
 * prompt, then beginDownload, then tryInstall. A lifecycle observer retries the install when the
 * user returns from the permission screen, and allowClose decides whether the dialog may be
 * dismissed.
 */
package com.telravel.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telravel.app.data.ApkInstaller
import com.telravel.app.data.VersionChecker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 更新弹窗：下载、校验安装包并交给系统安装器。
 *
 * 强制更新时，只有出错、等待安装授权或已经打开系统安装器之后才允许关闭弹窗。
 */
@Composable
fun UpdateDialog(remote: VersionChecker.Remote, onClose: () -> Unit) {
    val context = LocalContext.current
    // The scope is bound to this composable, so any download coroutine launched from it is
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Handle of the running download coroutine, kept so pauseDownload can cancel it. It is cleared
    // whenever a download ends or is paused.
    val job = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }

    // True from beginDownload until a result arrives or the user pauses. It disables the main
    // button and stops a second download from starting.
    val downloading = remember { mutableStateOf(false) }
    // Latest progress from the download callback. It is null before the first start, which
    // DownloadStatus shows as connecting.
    val dl = remember { mutableStateOf<ApkInstaller.Progress?>(null) }
    // An empty string means no error. Every check uses isNotBlank, so this text both holds the
    // message and turns on the error block.
    val error = remember { mutableStateOf("") }
    // Set only from a successful, verified download result. While it is null the main download
    // button stays visible.
    val downloaded = remember { mutableStateOf<File?>(null) }
    // Set when a verified file exists but the app may not install packages yet. It shows the
    // permission hint and lets a forced dialog be closed.
    val needInstallPerm = remember { mutableStateOf(false) }
    // Becomes true once the system installer was opened. It is one of the conditions that let a
    // forced update be dismissed.
    val startedInstaller = remember { mutableStateOf(false) }
    // Shows the cellular-data confirmation. Only startOrConfirm sets it, and both prompt buttons
    // clear it.
    val askCellular = remember { mutableStateOf(false) }
    // 上次断点续传留下的字节数：决定按钮文字是「开始下载」还是「继续下载」。
    val lastBytes = remember {
        // Read once when the dialog first composes. A missing part file counts as 0 bytes.
        mutableStateOf(ApkInstaller.partFile(context, remote.url)?.length() ?: 0L)
    }

    // 从系统「安装未知应用」设置返回时自动补装。
    val lifecycleOwner = LocalLifecycleOwner.current
    // On every ON_RESUME the observer reads the current state. It installs only when a verified
    // file is waiting and permission has now been granted. The keys re-register the observer when
    // those values change, and onDispose removes it so it never outlives the dialog.
    DisposableEffect(lifecycleOwner, needInstallPerm.value, downloaded.value) {
        val observer = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME && needInstallPerm.value && downloaded.value != null &&
                ApkInstaller.canInstall(context)
            ) {
                tryInstall(context, downloaded, needInstallPerm, error, startedInstaller)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The dismiss flags are re-evaluated on each recomposition. Back press and outside taps start
    // working as soon as an error, a permission wait or an installer launch makes allowClose true,
    // and onDismissRequest checks again before closing.
    Dialog(
        onDismissRequest = {
            if (allowClose(remote, error, needInstallPerm, startedInstaller)) requestClose(onClose, downloading, context, remote, job, lastBytes)
        },
        properties = DialogProperties(
            dismissOnBackPress = allowClose(remote, error, needInstallPerm, startedInstaller),
            dismissOnClickOutside = allowClose(remote, error, needInstallPerm, startedInstaller),
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The platform default width is turned off, so this box supplies the side margins and the
        // surface below caps the card at 420 dp.
        Box(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp),
            contentAlignment = Alignment.Center,
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 420.dp),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 3.dp,
                shadowElevation = 18.dp,
            ) {
                // Scrolling keeps the buttons reachable when notes, error text and progress
                // together are taller than a small screen.
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState()),
                ) {
                    UpdateDialogBody(
                        remote, error, needInstallPerm, startedInstaller, onClose, downloading, context,
                        job, lastBytes, dl, askCellular, downloaded, scope,
                    )()
                }
            }
        }
    }
}

// Pausing cancels the coroutine but keeps the partial file for resuming. The state is reset
// here directly rather than through the coroutine's result branches, so the UI leaves the
// downloading state at once. The part-file length is read again so the button offers to
// continue.
internal fun pauseDownload(
    context: Context,
    remote: VersionChecker.Remote,
    job: MutableState<Job?>,
    downloading: MutableState<Boolean>,
    lastBytes: MutableState<Long>,
) {
    job.value?.cancel()
    job.value = null
    downloading.value = false
    lastBytes.value = ApkInstaller.partFile(context, remote.url)?.length() ?: 0L
}

// Does nothing until a verified file exists. Without install permission it only raises
// needInstallPerm and clears the error, leaving the retry to the resume observer or the user.
// With permission it opens the installer and turns a failed launch into a message the user can
// read.
internal fun tryInstall(
    context: Context,
    downloaded: MutableState<File?>,
    needInstallPerm: MutableState<Boolean>,
    error: MutableState<String>,
    startedInstaller: MutableState<Boolean>,
) {
    val f = downloaded.value ?: return
    if (!ApkInstaller.canInstall(context)) {
        needInstallPerm.value = true
        error.value = ""
        return
    }
    needInstallPerm.value = false
    error.value = ""
    if (ApkInstaller.install(context, f)) startedInstaller.value = true else {
        error.value = "打不开系统安装器。请到系统设置里允许本应用「安装未知应用」后重试。"
    }
}

// The early return stops two downloads from racing on the same state. All outcome flags are
// cleared before the launch, so an old error, permission wait or installer launch does not
// stay on screen during the new attempt.
internal fun beginDownload(
    context: Context,
    remote: VersionChecker.Remote,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    downloading: MutableState<Boolean>,
    dl: MutableState<ApkInstaller.Progress?>,
    lastBytes: MutableState<Long>,
    error: MutableState<String>,
    downloaded: MutableState<File?>,
    needInstallPerm: MutableState<Boolean>,
    startedInstaller: MutableState<Boolean>,
) {
    if (downloading.value) return
    downloading.value = true
    dl.value = ApkInstaller.Progress(lastBytes.value, 0, 0)
    error.value = ""
    startedInstaller.value = false
    needInstallPerm.value = false
    job.value = scope.launch {
        // The callback replaces dl on every report, which recomposes DownloadStatus. The
        // remote hash is passed in, so an Ok result carries a file that has already been
        // checked.
        val r = ApkInstaller.download(context, remote.url, remote.sha256, ProgressReceiver(dl))
        when (r) {
            is ApkInstaller.Result.Ok -> {
                downloading.value = false
                job.value = null
                downloaded.value = r.file
                // A finished download leaves nothing to resume, so the labels stop using the
                // continue wording.
                lastBytes.value = 0L
                tryInstall(context, downloaded, needInstallPerm, error, startedInstaller)
            }
            is ApkInstaller.Result.Failed -> {
                downloading.value = false
                job.value = null
                error.value = r.message
                // Reading the part file again lets the retry button say "继续下载" when a failed
                // attempt still left bytes behind, for example after a connection drop partway
                // through.
                lastBytes.value = ApkInstaller.partFile(context, remote.url)?.length() ?: 0L
            }
        }
    }
}

// 非 Wi-Fi、安装包不小于 3MB 且没有续传进度时，先请用户确认流量。
internal fun startOrConfirm(
    context: Context,
    remote: VersionChecker.Remote,
    scope: CoroutineScope,
    job: MutableState<Job?>,
    downloading: MutableState<Boolean>,
    dl: MutableState<ApkInstaller.Progress?>,
    lastBytes: MutableState<Long>,
    error: MutableState<String>,
    downloaded: MutableState<File?>,
    needInstallPerm: MutableState<Boolean>,
    startedInstaller: MutableState<Boolean>,
    askCellular: MutableState<Boolean>,
) {
    // Example on mobile data: with sizeMB 12 and lastBytes 0 the prompt opens. With lastBytes
    // 4000000 the download resumes without asking, and with sizeMB 2 it starts directly. An
    // unknown network state counts as Wi-Fi through onWifi.
    val cellular = !onWifi(context) && remote.sizeMB >= 3
    if (cellular && lastBytes.value == 0L) {
        askCellular.value = true
        return
    }
    beginDownload(context, remote, scope, job, downloading, dl, lastBytes, error, downloaded, needInstallPerm, startedInstaller)
}

// 强制更新只在出错、等待安装授权或已打开安装器后才能关闭。
internal fun allowClose(
    remote: VersionChecker.Remote,
    error: MutableState<String>,
    needInstallPerm: MutableState<Boolean>,
    startedInstaller: MutableState<Boolean>,
): Boolean =
    !remote.force || error.value.isNotBlank() || needInstallPerm.value || startedInstaller.value

// Closing during a download pauses it first, so the coroutine is cancelled and the partial
// file stays for the next time the dialog opens.
internal fun requestClose(
    onClose: () -> Unit,
    downloading: MutableState<Boolean>,
    context: Context,
    remote: VersionChecker.Remote,
    job: MutableState<Job?>,
    lastBytes: MutableState<Long>,
) {
    if (downloading.value) pauseDownload(context, remote, job, downloading, lastBytes)
    onClose()
}

/**
 * 主按钮：与 UpdateDialogButtonLabel 同序判断——完成、去授权/继续安装、安装、仍用流量下载、继续下载、立即更新。
 */
internal fun confirmAction(
    onClose: () -> Unit,
    context: Context,
    installLaunched: MutableState<Boolean>,
    needPermission: MutableState<Boolean>,
    file: MutableState<File?>,
    error: MutableState<String>,
    needWifiConfirm: MutableState<Boolean>,
    scope: CoroutineScope,
    downloading: MutableState<Boolean>,
    partialBytes: MutableState<Long>,
    progress: MutableState<ApkInstaller.Progress?>,
    remote: VersionChecker.Remote,
    job: MutableState<Job?>,
): () -> Unit = {
    when {
        installLaunched.value -> onClose()
        needPermission.value && !ApkInstaller.canInstall(context) -> ApkInstaller.openInstallSettings(context)
        needPermission.value || file.value != null -> tryInstall(context, file, needPermission, error, installLaunched)
        needWifiConfirm.value -> {
            needWifiConfirm.value = false
            beginDownload(context, remote, scope, job, downloading, progress, partialBytes, error, file, needPermission, installLaunched)
        }
        partialBytes.value > 0L || error.value.isNotBlank() ->
            beginDownload(context, remote, scope, job, downloading, progress, partialBytes, error, file, needPermission, installLaunched)
        else -> startOrConfirm(context, remote, scope, job, downloading, progress, partialBytes, error, file, needPermission, installLaunched, needWifiConfirm)
    }
}

// The body's buttons name these actions; each is one of the action classes.
internal val pauseAction = ::PauseDownloadAction

/** 扔掉断点文件，回到从头下载。 */
internal val resumeAction = ::DiscardPartAction

internal val openFileAction = ::InstallAction

// Closing, "later", "skip" and "wait for Wi-Fi" all leave through requestClose, which pauses a
// running download first.
internal val closeAction = ::RequestCloseAction
internal val laterAction = ::RequestCloseAction
internal val skipAction = ::RequestCloseAction
internal val useMobileAction = ::RequestCloseAction

/** 更新说明卡片：版本与大小一行，下面是拆好的要点。 */
@Composable
internal fun updateNotes(remote: VersionChecker.Remote) {
    Column(Modifier.padding(14.dp)) {
        Text(
            "v${remote.versionName} · ${remote.sizeMB}MB · 校验完整性",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.outline,
        )
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // bulletPoints can return an empty list for blank notes, in which
            // case only the version and size line shows.
            bulletPoints(remote.notes).forEach { point ->
                Text(
                    text = "• $point",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Ethernet counts as Wi-Fi. The function returns true when the service, the active network or its
 * capabilities are missing, or when any call throws, so an unknown state never triggers the
 * cellular prompt.
 */
private fun onWifi(context: android.content.Context): Boolean {
    return runCatching {
        val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val net = cm.activeNetwork ?: return true
        val cap = cm.getNetworkCapabilities(net) ?: return true
        cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }.getOrDefault(true)
}

/** 把更新说明拆成最多 4 条要点；拆不出多条时整段作为一条。 */
internal fun bulletPoints(notes: String): List<String> {
    // Example: "优化聊天体验。修复若干问题；\n提速" splits into "优化聊天体验", "修复若干问题", "" and "提速". Pieces shorter
    // than 4 characters are dropped, which leaves two points. For "修复bug" only one piece survives,
    // so the whole trimmed text comes back as a single point, punctuation included.
    val normalized = notes.trim()
    if (normalized.isBlank()) return emptyList()
    return normalized
        .split('。', '；', ';', '\n')
        .map { it.trim().trimEnd('，', ',', '、') }
        .filter { it.length >= 4 }
        .let { if (it.size <= 1) listOf(normalized) else it.take(4) }
}

/**
 * 下载状态：
 * - 还没有进度时显示「正在连接」；
 * - 知道总大小时显示确定进度条、已下载/总大小，否则显示不确定进度条与已下载字节数；
 * - 有速度时附上速度与剩余时间；达到 100% 时显示正在校验。
 */
@Composable
internal fun DownloadStatus(progress: ApkInstaller.Progress?) {
    // A percent of -1 means no progress yet. It selects the connecting text and hides the
    // percentage.
    val pct = progress?.percent ?: -1
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = when {
                    pct < 0 -> "正在连接…"
                    pct >= 100 -> "正在校验安装包…"
                    else -> "正在下载安装包"
                },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.outline,
            )
            if (pct >= 0) Text("$pct%", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        // A total of zero or less means the size is unknown, so the indeterminate bar shows even
        // when a percent exists. The determinate bar clamps the percent to 0–100 before scaling,
        // so 37 becomes 0.37f.
        if (progress == null || progress.total <= 0L) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        } else {
            LinearProgressIndicator(
                progress = pct.coerceIn(0, 100) / 100f,
                modifier = Modifier.fillMaxWidth().height(8.dp).clip(CircleShape),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // With an unknown total the text shows "已下载" and the received bytes. Otherwise it
            // shows the received and total sizes separated by a slash.
            Text(
                text = if (progress == null || progress.total <= 0L) "已下载 ${ApkInstaller.humanBytes(progress?.downloaded ?: 0L)}" else "${ApkInstaller.humanBytes(progress.downloaded)} / ${ApkInstaller.humanBytes(progress.total)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
            // Speed appears only when it is above zero. The ETA is added after a dot separator
            // only when etaSeconds is present and humanEta returns text that is not blank.
            val bps = progress?.bytesPerSecond ?: 0L
            if (bps > 0L) Text(
                text = "${ApkInstaller.humanBytes(bps)}/s" + progress?.etaSeconds?.let { ApkInstaller.humanEta(it) }?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
    }
}

/**
 * Maps the tone to an accent colour. The colour is used at 10% alpha for the background and at
 * full strength for the title, while the body keeps the default text colour.
 */
@Composable
internal fun StatusBlock(title: String, detail: String, tone: Tone) {
    val color = when (tone) {
        Tone.Good -> MaterialTheme.colorScheme.primary
        Tone.Warn -> Warm
        Tone.Bad -> MaterialTheme.colorScheme.error
    }
    Surface(shape = RoundedCornerShape(14.dp), color = color.copy(alpha = 0.10f), modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = color)
            Spacer(Modifier.height(3.dp))
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}
