/*
 * Lets a DisposableEffect destroy the voice input when the effect leaves composition or restarts.
 */
package com.telravel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.telravel.app.data.VoiceInput

class VoiceInputDisposer(private val voice: VoiceInput) : DisposableEffectResult {
    override fun dispose() {
        voice.destroy()
    }
}
