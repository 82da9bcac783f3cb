/*
 * Input modes a caller can choose between for voice entry.
 */
package com.telravel.app.data

// 语音输入模式：
//   HOLD   = 按住说话。
//   DIALOG = 系统语音识别界面。
//   IME    = 输入法自带的语音输入。
enum class VoiceMode {
    HOLD, DIALOG, IME;

    fun isHold(): Boolean = this == HOLD
}
