/*
 * Turns endVoice into a one-argument callback that keeps the voice input, scope and four voice UI
 * states.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.VoiceInput
import kotlinx.coroutines.CoroutineScope

internal class EndVoiceCallback(
    private val voice: VoiceInput,
    private val scope: CoroutineScope,
    private val voiceRecording: MutableState<Boolean>,
    private val voicePartial: MutableState<String>,
    private val voiceTip: MutableState<String>,
    private val voiceAttempt: MutableState<Int>,
) : (Boolean) -> Unit {
    /**
     * Only ok comes from the caller and is passed last. Every other argument is the value captured
     * at construction.
     */
    override fun invoke(ok: Boolean) {
        endVoice(
            voice,
            scope,
            voiceRecording,
            voicePartial,
            voiceTip,
            voiceAttempt,
            ok,
        )
    }
}
