/*
 * Bundles the mic permission launcher, voice input, mode, context and five voice UI states into
 * one zero-argument callable. It hands them all to startVoice on each call. The states are shared
 * MutableStates, so anything startVoice writes is seen by every other holder.
 */
package com.telravel.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.telravel.app.data.VoiceInput
import com.telravel.app.data.VoiceMode

internal class StartVoiceAction(
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val voice: VoiceInput,
    private val voiceMode: MutableState<VoiceMode>,
    private val voiceContext: Context,
    private val voiceTip: MutableState<String>,
    private val voiceAttempt: MutableState<Int>,
    private val voiceNeedSettings: MutableState<Boolean>,
    private val voicePartial: MutableState<String>,
    private val voiceRecording: MutableState<Boolean>,
) : () -> Boolean {
    /**
     * Returns startVoice's Boolean result unchanged and adds no logic of its own.
     */
    override fun invoke(): Boolean = startVoice(
        micPermission,
        voice,
        voiceMode,
        voiceContext,
        voiceTip,
        voiceAttempt,
        voiceNeedSettings,
        voicePartial,
        voiceRecording,
    )
}
