/*
 * Callback that opens the system photo picker limited to images. The picked URIs come back as a
 * list through whatever result callback the launcher was registered with.
 */
package com.telravel.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

// System photo picker, images only.
internal class LaunchImagePicker(
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
