package com.telravel.app.ui

import com.telravel.app.data.ApkInstaller

/**
 * Progress callback that writes each update into shared state, which makes the button label
 * recompose.
 */
internal class ProgressReceiver(
    private val progress: androidx.compose.runtime.MutableState<ApkInstaller.Progress?>,
) : (ApkInstaller.Progress) -> Unit {
    override fun invoke(p: ApkInstaller.Progress) {
        progress.value = p
    }
}
