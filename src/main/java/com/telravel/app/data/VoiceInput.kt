/*
 * Runs one Chinese free-form speech-recognition session at a time over a lazily created
 * SpeechRecognizer and reports only through the three constructor callbacks. The listening and
 * cancelled flags are shared by the public calls and the listener: start sets listening, the
 * listener clears it on a result or error, and cancel or destroy set cancelled so later callbacks
 * are dropped. Callers go start, then finish or cancel, and destroy when done; detectMode picks a
 * VoiceMode without an instance.
 */
package com.telravel.app.data

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

// 封装一次 android.speech.SpeechRecognizer 识别会话（中文 free_form），
// 并把识别错误转成中文提示，经 onError 交给调用方。
class VoiceInput(
    private val context: Context,
    private val onPartial: (text: String) -> Unit,
    private val onFinal: (text: String) -> Unit,
    private val onError: (message: String) -> Unit,
) {

    /**
     * Created on the first start and kept for later sessions; reset to null only by destroy.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * True from a successful start until a result, an error, cancel or destroy; start refuses to
     * begin a second session while it is set.
     */
    private var listening = false
    private var cancelled = false

    /**
     * Any exception from the availability check counts as unavailable.
     */
    fun isAvailable(): Boolean = runCatching {
        SpeechRecognizer.isRecognitionAvailable(context)
    }.getOrDefault(false)

    // 开始监听，返回是否真正启动成功。已在监听、不可用、识别器创建或启动失败时
    // 经 onError 给出中文提示并返回 false；全程不抛异常。
    fun start(): Boolean {
        if (listening) { onError("上一次还没结束，稍等一下"); return false }
        if (!isAvailable()) {
            onError("这台设备没有语音识别服务，可以直接打字（或点输入法的语音键）")
            return false
        }
        // If creation failed before, recognizer is still null, so the next start tries to create
        // it again.
        if (recognizer == null) {
            recognizer = runCatching { SpeechRecognizer.createSpeechRecognizer(context) }
                .onFailure { onError("语音服务启动失败，再试一次") }
                .getOrNull()
            // The listener is attached once per recognizer instance, so a recreated recognizer
            // gets a fresh listener.
            recognizer?.setRecognitionListener(createListener())
        }
        // Creation failure has already reported through onError, so this returns false without a
        // second message.
        val r = recognizer ?: return false
        // Cleared so that a cancel from an earlier session does not silence this session's
        // callbacks.
        cancelled = false
        listening = true
        val intent = buildIntent()
        // If startListening throws, listening is rolled back so the next start is not refused as
        // busy.
        val ok = runCatching { r.startListening(intent) }.isSuccess
        if (!ok) { listening = false; onError("语音服务启动失败，再试一次") }
        return ok
    }

    // 松手提交：请求引擎结束录音并给出结果。listening 保持 true，由 RecognitionListener
    // 收到结果或错误回调时再清。
    fun finish() {
        // Does nothing before start, after a result or error, or after cancel.
        if (!listening || cancelled) return
        runCatching { recognizer?.stopListening() }
    }

    // 一键取消：丢弃正在进行的识别。listening 同步置 false，之后到达的回调被 cancelled 守卫丢弃。
    fun cancel() {
        // cancelled is set before the engine call, so any callback that arrives afterwards returns
        // at its guard.
        cancelled = true
        listening = false
        runCatching { recognizer?.cancel() }
    }

    /**
     * After destroy the instance can still start again, because recognizer becomes null and is
     * recreated.
     */
    fun destroy() {
        listening = false
        cancelled = true
        runCatching { recognizer?.destroy() }
        recognizer = null
    }

    private fun buildIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // 发起方带本 app 包名。
        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        // 静音判定时长：说完停顿约 1.6s 后结束识别。
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1600L)
        // Both silence limits use the same value, so the engine treats a 1600 ms pause as the end
        // of speech either way.
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1600L)
    }

    private fun createListener() = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onPartialResults(partialResults: Bundle?) {
            // Blank partials are skipped so onPartial never receives empty text.
            if (cancelled) return
            val t = firstResult(partialResults)
            if (t.isNotBlank()) onPartial(t)
        }

        override fun onResults(results: Bundle?) {
            if (cancelled) return
            listening = false
            val t = firstResult(results)
            // 空结果不交给 onFinal，改走 onError 提示用户重说。
            if (t.isBlank()) this@VoiceInput.onError("没听清，再说一次？") else onFinal(t)
        }

        // Every error code maps to exactly one message; codes not listed fall to the generic retry
        // message.
        override fun onError(error: Int) {
            if (cancelled) return
            listening = false
            val msg = when (error) {
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                    "没听清，再说一次？"
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "需要麦克风权限才能语音输入"
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "语音识别需要网络，检查网络后重试"
                SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                    "当前系统不支持中文语音识别"
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "上一次还没结束，稍等一下"
                SpeechRecognizer.ERROR_SERVER -> "语音服务暂时不可用，可以先打字"
                SpeechRecognizer.ERROR_CLIENT -> "语音服务被中断，再试一次"
                else -> "语音识别失败，再试一次"
            }
            // The qualifier sends the text to the constructor callback rather than to this
            // listener's own onError(Int).
            this@VoiceInput.onError(msg)
        }
    }

    // 取第一条非空白的识别结果并去掉首尾空白；没有则返回空串。
    private fun firstResult(results: Bundle?): String =
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull { it.isNotBlank() }?.trim().orEmpty()

    companion object {
        // 有识别服务 → HOLD；否则有系统语音识别界面 → DIALOG；都没有 → IME。
        fun detectMode(context: Context): VoiceMode {
            val available = runCatching {
                SpeechRecognizer.isRecognitionAvailable(context)
            }.getOrDefault(false)
            if (available) return VoiceMode.HOLD
            // Checks whether any activity handles the recognize-speech intent; a lookup exception
            // counts as no dialog.
            val hasDialog = runCatching {
                context.packageManager
                    .resolveActivity(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0) != null
            }.getOrDefault(false)
            return if (hasDialog) VoiceMode.DIALOG else VoiceMode.IME
        }
    }
}
