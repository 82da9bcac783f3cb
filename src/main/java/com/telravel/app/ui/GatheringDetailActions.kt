/*
 * Renders the action area of a gathering detail screen, picking controls by whether the viewer is
 * the host, has already joined, or neither. Host buttons move the gathering from draft to
 * published to in progress to completed through ApiClient calls launched in scope, while a
 * non-member registers the same way. Every launched call first clears tip and sets busy, then
 * writes a success or error message into tip and tipOk, and increments reload only on success.
 * Cancel and unregister make no request here; they just store a key in confirmAction. All state is
 * MutableState owned by the caller, so Content must run inside composition and the caller reads
 * these values back.
 */
package com.telravel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering
import com.telravel.app.data.GroupChat
import com.telravel.app.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * tip and tipOk are always written together, so the message colour always matches the outcome of
 * the last action.
 */
private class GatheringDetailActions(
    private val isHost: Boolean,
    private val gathering: Gathering,
    private val session: Session,
    private val canRegister: Boolean,
    private val tip: MutableState<String>,
    private val tipOk: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val api: ApiClient,
    private val scope: CoroutineScope,
    private val onNeedLogin: () -> Unit,
    private val reload: MutableState<Int>,
    private val confirmAction: MutableState<String>,
    private val group: MutableState<GroupChat?>,
    private val onOpenGroup: (Long, String) -> Unit,
    private val joined: MutableState<Boolean>,
    private val full: Boolean,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
        ) {
            // A blank tip hides this line, which is why each action clears tip before launching
            // and a stale message never lingers during a request.
            if (tip.value.isNotBlank()) {
                Text(tip.value, color = if (tipOk.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp))
            }
            // The host check comes before joined, so a host who also registered sees only host
            // controls.
            if (isHost) {
                // Only these three statuses get a primary host button; any other status, such as a
                // completed gathering, shows none here.
                when (gathering.status) {
                    "draft" -> Button(onClick = {
                        busy.value = true
                        tip.value = ""
                        scope.launch {
                            // busy is cleared in finally, so a failed publish still re-enables
                            // every button; only ApiRequestException is caught and turned into a
                            // tip.
                            try {
                                api.publish(onNeedLogin, gathering.id)
                                tip.value = "已发布，用户可看到并报名"
                                tipOk.value = true
                                // The counter moves only after success, for example from 3 to 4,
                                // so a failure leaves reload untouched.
                                reload.value += 1
                            } catch (e: ApiRequestException) {
                                // A null exception message falls back to a fixed failure text, so
                                // the error line never ends up blank.
                                tip.value = e.message ?: "发布失败"
                                tipOk.value = false
                            } finally {
                                busy.value = false
                            }
                        }
                    }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("发布（上架）") }

                    "published" -> Button(onClick = {
                        busy.value = true
                        tip.value = ""
                        scope.launch {
                            try {
                                api.gatheringStart(onNeedLogin, gathering.id)
                                tip.value = "已进入进行中：过线成员可建独立小群，满员自动成团（无固定开始时间）"
                                tipOk.value = true
                                reload.value += 1
                            } catch (e: ApiRequestException) {
                                tip.value = e.message ?: "操作失败"
                                tipOk.value = false
                            } finally {
                                busy.value = false
                            }
                        }
                    }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("开团（进入进行中 → 小群）") }

                    "in_progress" -> Button(onClick = {
                        busy.value = true
                        tip.value = ""
                        scope.launch {
                            try {
                                api.gatheringComplete(onNeedLogin, gathering.id)
                                tip.value = "已完结"
                                tipOk.value = true
                                reload.value += 1
                            } catch (e: ApiRequestException) {
                                tip.value = e.message ?: "完结失败"
                                tipOk.value = false
                            } finally {
                                busy.value = false
                            }
                        }
                    }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { Text("完结活动") }
                }
                // Cancel is offered only while published or in progress and only records "cancel"
                // in confirmAction; the request itself is left to whoever reads that state.
                if (gathering.status == "published" || gathering.status == "in_progress") {
                    TextButton(
                        onClick = { confirmAction.value = "cancel" },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) { Text("取消活动") }
                }
                // The group button appears only once group is non-null; a blank scope is sent as
                // "event" and a null member_count is shown as 0.
                group.value?.let { g ->
                    TextButton(onClick = { onOpenGroup(g.id, g.scope.ifBlank { "event" }) }, modifier = Modifier.fillMaxWidth()) {
                        Text("打开活动群 · ${g.member_count ?: 0} 人")
                    }
                }
            } else if (joined.value) {
                // A joined member with no group yet sees only the unregister option below.
                group.value?.let { g ->
                    Button(onClick = { onOpenGroup(g.id, g.scope.ifBlank { "event" }) }, modifier = Modifier.fillMaxWidth()) {
                        Text("进入活动群 · ${g.member_count ?: 0} 人")
                    }
                }
                // Like host cancel, this defers the work by storing "unregister" in confirmAction.
                TextButton(
                    onClick = { confirmAction.value = "unregister" },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) { Text("取消报名") }
            } else {
                // Enabled for any logged-out viewer who is not busy so a tap can prompt login;
                // logged-in viewers also need canRegister.
                Button(
                    onClick = {
                        if (!session.loggedIn) {
                            onNeedLogin()
                            return@Button
                        }
                        busy.value = true
                        tip.value = ""
                        scope.launch {
                            try {
                                api.register(session, onNeedLogin, gathering.id)
                                // The success text uses gathering.status as passed into this
                                // class, not a value refreshed after the request.
                                tip.value = when (gathering.status) {
                                    "published" -> "已报名，成团方可入驻小群"
                                    "in_progress" -> "已报名；过线成员可建独立小群，满员进小群"
                                    else -> "已报名"
                                }
                                tipOk.value = true
                                reload.value += 1
                            } catch (e: ApiRequestException) {
                                tip.value = e.message ?: "报名失败"
                                tipOk.value = false
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && (!session.loggedIn || canRegister),
                ) {
                    // Login is checked first, then status; in progress splits on full, and every
                    // other status falls through to the default label.
                    Text(
                        when {
                            !session.loggedIn -> "登录后报名"
                            gathering.status == "published" -> "报名参加"
                            gathering.status == "in_progress" && !full -> "参加活动（过线可建小群）"
                            gathering.status == "in_progress" && full -> "参加（满员进小群）"
                            else -> "立即报名"
                        },
                    )
                }
            }
        }
    }
}
