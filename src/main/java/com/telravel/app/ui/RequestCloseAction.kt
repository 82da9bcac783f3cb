/*
 * Captures the close callback with the context, the release and the shared download states, and
 * passes all of them to requestClose on every invocation. The state objects themselves are passed,
 * so their current values are read at call time.
 */
package com.telravel.app.ui

import android.content.Context
import com.telravel.app.data.VersionChecker
import kotlinx.coroutines.Job

/**
 * 请求关闭对话框。
 */
internal class RequestCloseAction(
    private val onClose: () -> Unit,
    private val downloading: androidx.compose.runtime.MutableState<Boolean>,
    private val context: Context,
    private val remote: VersionChecker.Remote,
    private val job: androidx.compose.runtime.MutableState<Job?>,
    private val partialBytes: androidx.compose.runtime.MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        requestClose(onClose, downloading, context, remote, job, partialBytes)
    }
}
