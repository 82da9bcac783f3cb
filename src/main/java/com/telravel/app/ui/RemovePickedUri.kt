/*
 * Callback that removes one URI from the picked list and sets the dirty flag.
 */
package com.telravel.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class RemovePickedUri(
    private val uri: Uri,
    private val picked: MutableState<List<Uri>>,
    private val dirty: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // List minus drops only the first equal entry.
        picked.value = picked.value - uri
        dirty.value = true
    }
}
