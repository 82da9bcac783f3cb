/*
 * Click handler that installs the downloaded file, and does nothing while the file state is still
 * null.
 */
package com.telravel.app.ui

import com.telravel.app.data.ApkInstaller

internal class InstallAction(
    private val file: androidx.compose.runtime.MutableState<java.io.File?>,
    private val context: android.content.Context,
) : () -> Unit {
    override fun invoke() {
        val f = file.value ?: return
        ApkInstaller.install(context, f)
    }
}
