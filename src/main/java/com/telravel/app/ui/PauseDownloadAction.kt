/*
 * Wraps pauseDownload as a zero-argument function object for a button. It captures the context,
 * the release, and the shared job, downloading and partial-byte states, and forwards all of them
 * on each click.
 */
package com.telravel.app.ui

import android.content.Context
import com.telravel.app.data.VersionChecker
import kotlinx.coroutines.Job

/**
 * 暂停下载按钮的点击动作。
 */
internal class PauseDownloadAction(
    private val context: Context,
    private val remote: VersionChecker.Remote,
    private val job: androidx.compose.runtime.MutableState<Job?>,
    private val downloading: androidx.compose.runtime.MutableState<Boolean>,
    private val partialBytes: androidx.compose.runtime.MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        pauseDownload(context, remote, job, downloading, partialBytes)
    }
}
