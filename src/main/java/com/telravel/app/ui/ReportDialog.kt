/*
 * Shows a modal form for reporting one user: the user picks one of five fixed reasons, may add a
 * note, and submits it through ApiClient. Compose state holds the chosen key, the note, a
 * submitting flag and an error message. The submit helper reads that state, builds the reason text
 * and launches the network call in the composition's coroutine scope. While submitting is true,
 * every input, the cancel button and outside-tap dismissal are disabled. The outcome leaves
 * through the callbacks or as an inline error.
 */
package com.telravel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravel.app.data.ApiClient
import com.telravel.app.data.ApiException
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.humanize

import kotlinx.coroutines.launch

/** 提交的 reason 最多保留的字符数。 */
private const val REPORT_REASON_MAX = 500

/**
 * 5 个固定选项。key 项（harassment/fraud/porn/illegal/other）会作为 type 字段提交给服务端，
 * 中文标签只用于展示和拼接 reason。
 */
private val REPORT_TYPES = listOf(
    "harassment" to "骚扰、辱骂或威胁",
    "fraud" to "诈骗、虚假信息或引流",
    "porn" to "色情、低俗内容",
    "illegal" to "违法违规内容",
    "other" to "其他问题"
)

/**
 * 用户举报弹窗。
 * - 用户必须先选一个 type 才允许提交；详细说明选填，会拼到最终 reason 里
 */
@Composable
fun ReportDialog(
    session: Session,
    reportedUserId: Long,
    nickname: String,
    relatedType: String = "",
    relatedId: Long = 0L,
    onDismiss: () -> Unit,
    onNeedLogin: () -> Unit,
    onSubmitted: (String) -> Unit,
) {
    // Remembered so the same client built from session is reused across recompositions.
    val client = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()
    // Empty means nothing is chosen, and the submit button stays disabled until a key from
    // REPORT_TYPES is set.
    var selected by remember { mutableStateOf("") } // 选中 type 的 key
    var detail by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    // Blank means there is no message to show; choosing a type clears it.
    var error by remember { mutableStateOf("") }

    fun submit() {
        // Repeats the button's enabled checks, so a double tap or a stale click during a request
        // sends nothing.
        if (submitting || selected.isBlank() || reportedUserId <= 0) return
        // Maps the key to its label, and an unknown key aborts without feedback. For example,
        // "fraud" with an empty note gives the reason "诈骗、虚假信息或引流", and with the note "x" it gives
        // "诈骗、虚假信息或引流：x".
        val typeLabel = REPORT_TYPES.firstOrNull { it.first == selected }?.second ?: return
        // 把"类型 + 详细说明"拼成一段作为 reason
        val finalReason = if (detail.isBlank()) typeLabel else "$typeLabel：$detail"
        // 截断到 REPORT_REASON_MAX 个字符
        val safeReason = finalReason.take(REPORT_REASON_MAX)
        // Set before launching so the inputs lock on the next recomposition.
        submitting = true
        error = ""
        scope.launch {
            try {
                // The type field carries the key and the reason carries the label text.
                // relatedType and relatedId pass through, with the defaults "" and 0 when the
                // caller omits them.
                client.submitReport(reportedUserId, selected, safeReason, relatedType, relatedId)
                onSubmitted("举报已提交，平台会尽快处理")
            } catch (e: SessionExpired) {
                // This catch comes before the ApiException and Exception catches, so an expired
                // session closes the dialog and asks for login instead of showing an inline
                // message.
                onDismiss(); onNeedLogin()
            } catch (e: ApiException) {
                // Shows the exception's humanized message, with the given text as the fallback.
                error = e.humanize("提交失败，请稍后再试")
            } catch (e: Exception) {
                error = "网络异常，请稍后再试"
            } finally {
                // Runs on every outcome, so the dialog unlocks even after a failure.
                submitting = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        title = { Text("举报${nickname.ifBlank { "该用户" }}") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "请选择最贴近的问题，提交后由平台审核，不会通知对方。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline
                )
                REPORT_TYPES.forEach { (key, label) ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .heightIn(min = 40.dp)
                            .clickable(enabled = !submitting) {
                                // Tapping anywhere on the row selects it, just like the radio
                                // button, and clears a stale error.
                                selected = key; error = ""
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selected == key,
                            onClick = { selected = key; error = "" },
                            enabled = !submitting
                        )
                        Text(label, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // An edit that would make the note longer than 300 characters is rejected whole
                // rather than trimmed, so pasting a longer text leaves the note unchanged.
                OutlinedTextField(
                    value = detail,
                    onValueChange = { if (it.length <= 300) detail = it },
                    label = { Text("详细说明（选填）") },
                    placeholder = { Text("最多 300 字，便于审核") },
                    enabled = !submitting,
                    maxLines = 4,
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                )
                if (error.isNotBlank()) {
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { submit() },
                enabled = !submitting && selected.isNotBlank() && reportedUserId > 0
            ) { Text(if (submitting) "提交中…" else "提交举报") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting) { Text("取消") }
        }
    )
}
