/*
 * Wraps openImeVoice as a plain zero-argument click handler that holds the keyboard controller,
 * focus requester and the two voice states. The controller may be null.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class OpenImeVoiceAction(
    private val keyboard: SoftwareKeyboardController?,
    private val focusRequester: FocusRequester,
    private val voiceTip: MutableState<String>,
    private val voiceNeedSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openImeVoice(keyboard, focusRequester, voiceTip, voiceNeedSettings)
    }
}
