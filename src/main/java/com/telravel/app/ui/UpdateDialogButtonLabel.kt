/*
 * Picks the update dialog's main button text from the shared dialog state. The checks run in a
 * fixed priority order, and the first match wins. The label only reads these MutableState values,
 * so it recomposes whenever any of them changes.
 */
package com.telravel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.telravel.app.data.ApkInstaller
import com.telravel.app.data.VersionChecker

@Composable
internal fun RowScope.UpdateDialogButtonLabel(
    context: Context,
    remote: VersionChecker.Remote,
    downloading: androidx.compose.runtime.MutableState<Boolean>,
    progress: androidx.compose.runtime.MutableState<ApkInstaller.Progress?>,
    installLaunched: androidx.compose.runtime.MutableState<Boolean>,
    needPermission: androidx.compose.runtime.MutableState<Boolean>,
    file: androidx.compose.runtime.MutableState<java.io.File?>,
    needWifiConfirm: androidx.compose.runtime.MutableState<Boolean>,
    partialBytes: androidx.compose.runtime.MutableState<Long>,
    error: androidx.compose.runtime.MutableState<String>,
) {
    Text(
        text = when {
            // This is checked first, so while a download runs, stale file, permission, Wi-Fi or
            // error flags never change the label.
            downloading.value -> {
                val p = progress.value
                // A missing progress counts as -1, so the verifying label appears only after a
                // progress of 100 percent or more has arrived.
                when {
                    (p?.percent ?: -1) >= 100 -> "正在校验…"
                    else -> "下载中…"
                }
            }
            installLaunched.value -> "完成"
            needPermission.value -> when {
                // This is re-evaluated on every recomposition, so the label switches to continuing
                // the install once permission has been granted.
                ApkInstaller.canInstall(context) -> "继续安装"
                else -> "去允许安装"
            }
            file.value != null -> "安装"
            needWifiConfirm.value -> "仍要下载（${remote.sizeMB} MB）"
            // Leftover bytes outrank a plain error, so the resume label shows the amount already
            // downloaded whenever one is known.
            partialBytes.value > 0L -> "继续下载（已下 ${ApkInstaller.humanBytes(partialBytes.value)}）"
            error.value.isNotBlank() -> "继续下载"
            remote.sizeMB > 0 -> "立即更新（${remote.sizeMB} MB）"
            else -> "立即更新"
        },
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
}
