/*
 * Starts voice entry through the system voice dialog launcher. If that launch throws, it switches
 * to the keyboard's voice input and passes along the same tip and settings-flag states.
 */
package com.telravel.app.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class LaunchVoiceDialogAction(
    private val column: ColumnScope,
    private val voiceTip: MutableState<String>,
    private val voiceDialog: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val keyboard: SoftwareKeyboardController?,
    private val focusRequester: FocusRequester,
    private val voiceNeedSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Clears the tip before any launch attempt, so a message from an earlier attempt is not
        // still showing.
        voiceTip.value = ""

        // Fall back to the keyboard's voice input when the system voice dialog can't be launched.
        runCatching { voiceDialog.launch(voiceDialogIntent()) }
            .onFailure { openImeVoice(keyboard, focusRequester, voiceTip, voiceNeedSettings) }
    }
}
