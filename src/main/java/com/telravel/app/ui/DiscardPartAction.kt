/*
 * Discards the partial download stored for the release URL and resets the shared state that drives
 * the resume labels.
 */
package com.telravel.app.ui

import android.content.Context
import com.telravel.app.data.ApkInstaller
import com.telravel.app.data.VersionChecker

/** 扔掉残缺下载，清空已下字节数和错误信息。 */
internal class DiscardPartAction(
    private val context: Context,
    private val remote: VersionChecker.Remote,
    private val partialBytes: androidx.compose.runtime.MutableState<Long>,
    private val error: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        ApkInstaller.discardPart(context, remote.url)
        // Zeroing the bytes and clearing the error stops the button from offering to resume a
        // download that no longer exists.
        partialBytes.value = 0L
        error.value = ""
    }
}
