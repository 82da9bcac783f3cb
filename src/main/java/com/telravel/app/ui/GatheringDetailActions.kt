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
internal class GatheringDetailActions(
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
                    "draft" -> Button(
                        onClick = PublishAction(api, gathering, scope, busy, tip, onNeedLogin, tipOk, reload),
                        modifier = Modifier.fillMaxWidth(), enabled = !busy.value, content = publishDraftLabel,
                    )

                    "published" -> Button(
                        onClick = StartAction(api, gathering, scope, busy, tip, onNeedLogin, tipOk, reload),
                        modifier = Modifier.fillMaxWidth(), enabled = !busy.value, content = startGatheringLabel,
                    )

                    "in_progress" -> Button(
                        onClick = MarkAttendedAction(api, gathering, scope, busy, tip, onNeedLogin, tipOk, reload),
                        modifier = Modifier.fillMaxWidth(), enabled = !busy.value, content = completeGatheringLabel,
                    )
                }
                // Cancel is offered only while published or in progress and only records
                // "cancel-gathering" in confirmAction; the screen's confirmation dialog sends it.
                if (gathering.status == "published" || gathering.status == "in_progress") {
                    TextButton(
                        onClick = CancelGatheringConfirm(confirmAction),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        content = cancelGatheringLabel,
                    )
                }
                // The group button appears only once group is non-null.
                group.value?.let { g ->
                    TextButton(onClick = OpenGroupTextButtonAction(onOpenGroup, g), modifier = Modifier.fillMaxWidth()) {
                        GroupChatTextButtonLabel(g)
                    }
                }
            } else if (joined.value) {
                // A joined member with no group yet sees only the unregister option below.
                group.value?.let { g ->
                    Button(onClick = OpenGroupButtonAction(onOpenGroup, g), modifier = Modifier.fillMaxWidth()) {
                        GroupChatButtonLabel(g)
                    }
                }
                // Like host cancel, this defers the work by storing "cancel-registration" in
                // confirmAction.
                TextButton(
                    onClick = CancelRegistrationConfirm(confirmAction),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    content = cancelRegistrationLabel,
                )
            } else {
                // Enabled for any logged-out viewer who is not busy so a tap can prompt login;
                // logged-in viewers also need canRegister.
                Button(
                    onClick = RegisterAction(session, onNeedLogin, api, gathering, scope, busy, tip, tipOk, reload),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && (!session.loggedIn || canRegister),
                ) {
                    RegisterButtonLabel(session, gathering, full)
                }
            }
        }
    }
}
