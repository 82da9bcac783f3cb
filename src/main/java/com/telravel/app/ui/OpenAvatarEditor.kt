/*
 * Click handler that opens the avatar editor by setting its shared visibility flag to true.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

internal class OpenAvatarEditor(
    private val showAvatarEditor: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showAvatarEditor.value = true
    }
}
