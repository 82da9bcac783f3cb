/*
 * Renders the body of an app-update dialog in Compose: a header showing the version change and a
 * close icon, the release notes, a status area, one main button and at most one secondary text
 * button. All progress lives in MutableState objects that the caller owns and passes in. This
 * composable only reads their values. The click handlers built by the helper functions receive the
 * same state objects, so any change they make recomposes this body. The status area and the
 * secondary button each pick a single branch from an ordered if/else chain, so when several flags
 * are true the earliest branch wins.
 */
package com.telravel.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telravel.app.data.ApkInstaller
import com.telravel.app.data.VersionChecker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every MutableState here is the same instance the caller and the action helpers use, not a copied
 * value; scope is only forwarded to confirmAction, and this class launches no coroutine itself.
 */
internal class UpdateDialogBody(
    private val remote: VersionChecker.Remote,
    private val error: MutableState<String>,
    private val needPermission: MutableState<Boolean>,
    private val installLaunched: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val downloading: MutableState<Boolean>,
    private val context: Context,
    private val job: MutableState<Job?>,
    private val partialBytes: MutableState<Long>,
    private val progress: MutableState<ApkInstaller.Progress?>,
    private val needWifiConfirm: MutableState<Boolean>,
    private val file: MutableState<File?>,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(15.dp))
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.SystemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(25.dp),
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp, top = 1.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Both the title and the badge further down key off remote.force: a forced
                    // update reads "update required to continue", while an optional one reads "new
                    // version found".
                    Text(
                        text = if (remote.force) "需要更新后才能继续" else "发现新版本",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Row(
                        modifier = Modifier.padding(top = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = "v${VersionChecker.installed(context).versionName}",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            text = "→",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Text(
                            text = "v${remote.versionName}",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium
                        )
                        if (remote.force) {
                            Surface(
                                shape = CircleShape,
                                color = MaterialTheme.colorScheme.errorContainer
                            ) {
                                Text(
                                    text = "必须更新",
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
                // The close icon is drawn only when allowClose approves the current remote, error,
                // permission and install-launched states; when it is hidden, the secondary button
                // below, if any, is the only way out.
                if (allowClose(remote, error, needPermission, installLaunched)) {
                    // closeAction is called during composition and its result becomes the click
                    // handler; it gets the same onClose, downloading, job and partialBytes state
                    // that the pause, later, skip and Wi-Fi handlers get.
                    IconButton(
                        onClick = closeAction(onClose, downloading, context, remote, job, partialBytes),
                        modifier = Modifier.size(30.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Close,
                            contentDescription = "关闭"
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            // The 60 dp start padding is the 46 dp icon box plus the 12 dp column padding plus 2
            // dp, so this line sits under the title column rather than under the icon.
            Text(
                text = "更新后数据不受影响，登录状态也会保留",
                modifier = Modifier.padding(start = 60.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(16.dp))
            // updateNotes takes only remote, so the notes card does not change as the download
            // state changes.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                updateNotes(remote)
            }
            Spacer(Modifier.height(14.dp))
            // The 58 dp minimum height keeps this area at least that tall whichever branch is
            // shown, so the buttons below shift less as the state changes.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 58.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // progress is read once into current, so DownloadStatus receives a single
                // snapshot, which may be null.
                val current = progress.value
                // The order is downloading, installer opened, permission missing, error,
                // mobile-data warning, resumable partial download, then default. For example, if
                // downloading is true and an old error message remains, the download status is
                // still shown, and the error appears only after downloading turns false.
                if (downloading.value) {
                    DownloadStatus(current)
                } else if (installLaunched.value) {
                    StatusBlock(
                        title = "安装器已打开",
                        detail = "按系统提示完成安装。装好后回到这里点「完成」。",
                        tone = Tone.Good
                    )
                } else if (needPermission.value) {
                    StatusBlock(
                        title = "需要允许安装",
                        detail = "系统当前不允许本应用安装 APK。打开「安装未知应用」开关后会自动继续。",
                        tone = Tone.Warn
                    )
                } else if (!error.value.isBlank()) {
                    // A blank or whitespace-only error string counts as no error because of
                    // isBlank; any other text is shown verbatim as the detail.
                    StatusBlock(
                        title = "这次没成功",
                        detail = error.value,
                        tone = Tone.Bad
                    )
                } else if (needWifiConfirm.value) {
                    // When remote.sizeMB is zero or below, a vague phrase replaces the number:
                    // sizeMB 23 gives "about 23 MB", while sizeMB 0 gives "a dozen-odd MB".
                    StatusBlock(
                        title = "当前在用移动数据",
                        detail = "更新包约 ${if (remote.sizeMB > 0) "${remote.sizeMB} MB" else "十几 MB"}，不连 Wi-Fi 会消耗流量。现在下载也可以，之后随时能暂停。",
                        tone = Tone.Warn
                    )
                } else if (partialBytes.value > 0L) {
                    // This branch is reached only when no flag above applies and partialBytes is
                    // positive; ApkInstaller.humanBytes formats the count for the "already
                    // downloaded last time" line.
                    Column(modifier = Modifier.defaultMinSize(minHeight = 52.dp)) {
                        Text(
                            text = "上次已下载 ${ApkInstaller.humanBytes(partialBytes.value)}",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "继续下载会从断点接着来，不会重头下",
                            modifier = Modifier.padding(top = 2.dp),
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                } else {
                    // This is the idle default; with sizeMB 0 the first line says the package is
                    // ready instead of giving a size.
                    Column(modifier = Modifier.defaultMinSize(minHeight = 52.dp)) {
                        Text(
                            text = if (remote.sizeMB > 0) "更新包约 ${remote.sizeMB} MB" else "更新包已就绪",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "建议在 Wi-Fi 下更新，下载中可以暂停",
                            modifier = Modifier.padding(top = 2.dp),
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // The main button stays disabled for the whole download, so confirmAction's handler
            // cannot fire while downloading is true; pausing goes through the text button below.
            val notDownloading = !downloading.value
            // One button serves every phase, so confirmAction receives all the state; it is called
            // again on each recomposition of this body, so the handler always reflects the current
            // flags.
            Button(
                onClick = confirmAction(
                    onClose,
                    context,
                    installLaunched,
                    needPermission,
                    file,
                    error,
                    needWifiConfirm,
                    scope,
                    downloading,
                    partialBytes,
                    progress,
                    remote,
                    job
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = notDownloading,
                shape = RoundedCornerShape(14.dp)
            ) {
                // UpdateDialogButtonLabel receives the same flags plus progress to choose the button text, so
                // no branching on the label happens here.
                UpdateDialogButtonLabel(
                    context,
                    remote,
                    downloading,
                    progress,
                    installLaunched,
                    needPermission,
                    file,
                    needWifiConfirm,
                    partialBytes,
                    error
                )
            }
            // First match wins: pause while downloading, reopen the installer after launch, wait
            // for Wi-Fi, retry after a failed partial download, exit a stuck forced update, or
            // skip an optional one. A forced update with no error and no permission problem gets
            // no secondary button at all.
            if (downloading.value) {
                TextButton(
                    onClick = pauseAction(context, remote, job, downloading, partialBytes),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("暂停下载")
                }
            } else if (installLaunched.value) {
                // This button appears only after the installer has been launched; openFileAction
                // gets the file state, whose value is nullable, plus context.
                TextButton(
                    onClick = openFileAction(file, context),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("重新打开安装器")
                }
            } else if (needWifiConfirm.value) {
                TextButton(
                    onClick = useMobileAction(onClose, downloading, context, remote, job, partialBytes),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("等连上 Wi-Fi 再说")
                }
            } else if (partialBytes.value > 0L && !error.value.isBlank()) {
                // This branch needs both a positive partialBytes and a non-blank error; an error
                // with nothing downloaded falls through to the forced-exit or skip branches.
                TextButton(
                    onClick = resumeAction(context, remote, partialBytes, error),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("重新下载")
                }
            } else if ((needPermission.value || !error.value.isBlank()) && remote.force) {
                // A forced update that is stuck still offers a way out
                TextButton(
                    onClick = laterAction(onClose, downloading, context, remote, job, partialBytes),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("先退出")
                }
            } else if (!remote.force) {
                // An optional update lands here in every state not caught above, including
                // needPermission or an error without a partial download.
                TextButton(
                    onClick = skipAction(onClose, downloading, context, remote, job, partialBytes),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("稍后再说")
                }
            }
        }
    }
}
