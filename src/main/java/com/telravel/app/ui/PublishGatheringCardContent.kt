/*
 * Renders the first step of publishing a gathering: a free-text sentence field, a voice entry
 * whose form depends on the probed VoiceMode, and a button that sends the sentence away to be
 * turned into a checklist. All state is hoisted into MutableState parameters owned by the caller,
 * so this composable only reads and writes them. Hold-mode voice results land in voicePartial or
 * voiceTip. A successful parse copies each IntakeDraft field into the form states and sets
 * editing. Voice UI appears only after voiceProbed is true, and the parse runs in the caller's
 * scope.
 */
package com.telravel.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telravel.app.data.ApiClient
import com.telravel.app.data.IntakeDraft
import com.telravel.app.data.VoiceInput
import com.telravel.app.data.VoiceMode
import kotlinx.coroutines.CoroutineScope

// 步骤一的卡片内容
@Composable
internal fun PublishGatheringCardContent(
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    sentence: MutableState<String>,
    tip: MutableState<String>,
    dirty: MutableState<Boolean>,
    // —— 语音输入的状态与回调 ——
    voiceProbed: MutableState<Boolean>,
    voiceMode: MutableState<VoiceMode>,
    voiceRecording: MutableState<Boolean>,
    voiceSeconds: MutableState<Int>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    voice: VoiceInput,
    voiceContext: Context,
    voiceTip: MutableState<String>,
    voiceAttempt: MutableState<Int>,
    voiceNeedSettings: MutableState<Boolean>,
    voicePartial: MutableState<String>,
    scope: CoroutineScope,
    voiceDialog: ManagedActivityResultLauncher<Intent, ActivityResult>,
    parsing: MutableState<Boolean>,
    api: ApiClient,
    onNeedLogin: () -> Unit,
    parsed: MutableState<IntakeDraft?>,
    title: MutableState<String>,
    city: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    category: MutableState<String>,
    people: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    editing: MutableState<Boolean>,
    tipOk: MutableState<Boolean>,
) {
    // 步骤一：说一句
    Column(
        Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("说一句", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        // Every edit clears the previous parse tip and marks the draft dirty, so a stale "filled
        // in" message never stays beside changed text.
        OutlinedTextField(
            value = sentence.value,
            onValueChange = PublishGatheringSentenceChange(sentence, tip, dirty),
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            placeholder = { Text("比如：周六晚上 7 点在杭州桥西吃串，AA 两三百，来 4 个人，找个熟地方") },
            maxLines = 5,
            minLines = 3,
        )
        // The hint mentions holding the mic only once probing has finished and the mode is hold.
        // Before probing, or for any other mode, it points to a tap-style voice button.
        Text(
            text = if (voiceProbed.value && voiceMode.value.isHold())
                "说清时间、地点、人数就够了；也可以按住下面的话筒直接说。"
            else "说清时间、地点、人数就够了；不想打字就点下面的语音按钮。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
        // 语音入口：探测完成后才按档位显示
        if (voiceProbed.value) {
            // Nothing voice-related renders until probing sets voiceProbed. The else branch covers
            // any other VoiceMode value and draws no entry at all.
            when (voiceMode.value) {
                // Pressing starts recognition only when RECORD_AUDIO is already granted. Otherwise
                // the press just launches the permission request, and the user has to press again
                // after granting.
                VoiceMode.HOLD -> {
                    // 按住话筒说，松开结束
                    HoldToTalkButton(
                        recording = voiceRecording.value,
                        seconds = voiceSeconds.value,
                        onHoldStart = StartVoiceAction(micPermission, voice, voiceMode, voiceContext, voiceTip, voiceAttempt, voiceNeedSettings, voicePartial, voiceRecording),
                        onHoldEnd = EndVoiceCallback(voice, scope, voiceRecording, voicePartial, voiceTip, voiceAttempt),
                    )
                    // 录音中或有识别中间结果时，显示一行实况
                    if (voiceRecording.value ||
                        voicePartial.value.isNotBlank()
                    ) {
                        // The live line shows recognized text first. Failing that, it shows
                        // elapsed seconds when above zero, e.g. 3 gives "正在听…（3 秒，…）". With zero
                        // seconds it shows the line without a count.
                        val pv = voicePartial.value
                        Text(
                            text = (if (pv.isNotBlank()) {
                                pv
                            } else if (voiceSeconds.value > 0) {
                                "正在听…（${voiceSeconds.value} 秒，松开结束，上滑取消）"
                            } else {
                                "正在听…（松开结束，上滑取消）"
                            }),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Dialog mode hands recognition to the system's ACTION_RECOGNIZE_SPEECH activity
                // through voiceDialog. The keyboard is hidden and stale tips are cleared first.
                VoiceMode.DIALOG -> {
                    // 点一下拉起系统的语音输入界面
                    VoiceEntryRow(
                        title = "点一下，用语音说",
                        subtitle = "会打开系统的语音输入界面，说完自动写进上面这一栏",
                        onClick = {
                            keyboard?.hide()
                            voiceNeedSettings.value = false
                            voiceTip.value = ""
                            val i = voiceDialogIntent()
                            try {
                                // When no activity handles the intent, launch throws
                                // ActivityNotFoundException. The catch then falls back to the
                                // input method's mic: it sets a tip explaining how, focuses the
                                // field and shows the keyboard.
                                voiceDialog.launch(i)
                            } catch (e: ActivityNotFoundException) {
                                // 拉不起面板时改用输入法的话筒键
                                voiceTip.value = "这台手机的语音输入界面没拉起——点一下上面的输入框，再点键盘上的话筒键说话。"
                                focusRequester.requestFocus()
                                keyboard?.show()
                            }
                        },
                    )
                }
                // IME mode only focuses the field, opens the keyboard and sets a tip, leaving
                // dictation to the input method's own mic key.
                VoiceMode.IME -> {
                    // 没有识别服务：聚焦输入框、弹出键盘，用输入法自带的话筒键
                    VoiceEntryRow(
                        title = "用键盘的语音键说",
                        subtitle = "这台设备的系统没有语音识别服务，但输入法自带的话筒键一样能说",
                        onClick = OpenImeVoiceAction(keyboard, focusRequester, voiceTip, voiceNeedSettings),
                    )
                }
                else -> {}
            }
            // 语音提示；需要去设置开权限时标红并给出入口
            if (!voiceTip.value.isBlank()) {
                // The tip row appears whenever voiceTip has text. voiceNeedSettings switches it to
                // the error colour and adds a button to the app's settings page. Nothing in this
                // composable sets that flag to true; every voice entry here resets it to false.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        voiceTip.value, Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (voiceNeedSettings.value) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.outline
                        },
                    )
                    if (voiceNeedSettings.value) {
                        TextButton(onClick = {
                            // 打开本应用的信息页，让用户自己开话筒权限
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                // The package URI targets this app's own details page. The intent
                                // is started only if resolveActivity finds a handler, so with none
                                // the click does nothing instead of throwing.
                                data = Uri.fromParts("package", voiceContext.packageName, null)
                            }.takeIf { it.resolveActivity(voiceContext.packageManager) != null }
                                ?.let { voiceContext.startActivity(it) }
                        }) { Text("去开权限") }
                    }
                }
            }
        }
        // The button is disabled while a parse is running or the sentence is blank, so requests
        // cannot overlap and empty text is never sent.
        Button(
            onClick = ParseSentenceAction(scope, sentence, parsing, tip, api, onNeedLogin, parsed, title, city, location, description, category, people, date, time, editing, tipOk),
            enabled = !parsing.value && sentence.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While parsing, a small spinner precedes the busy label. Otherwise the label invites
            // the user to accept and move on to date and headcount.
            if (parsing.value) CircularProgressIndicator(Modifier.size(18.dp).padding(end = 6.dp), strokeWidth = 2.dp)
            Text(if (parsing.value) "帮你补全中…" else "采用，去填日期和名额")
        }
    }
}
