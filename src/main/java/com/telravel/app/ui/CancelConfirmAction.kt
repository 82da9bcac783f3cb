/*
 * Callback for a confirmation step: it reads which action was confirmed from confirmAction, clears
 * it, and then runs the matching API call through runGatheringAction, passing along the
 * shared busy, tip, tipOk and reload states and the login callback.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import kotlinx.coroutines.CoroutineScope

internal class CancelConfirmAction(
    private val confirmAction: MutableState<String>,
    private val api: ApiClient,
    private val id: Long,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val tip: MutableState<String>,
    private val onNeedLogin: () -> Unit,
    private val tipOk: MutableState<Boolean>,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        val w = confirmAction.value
        // Cleared before the request is launched, so the pending confirmation ends at once; w
        // keeps the value read just before.
        confirmAction.value = ""
        // Only the two named actions make a request; a cleared or unknown value does nothing.
        if (w == "cancel-registration") {
            // Only the exact string "cancel-registration" reaches this branch, and it gets its own
            // success message.
            runGatheringAction(scope, busy, tip, onNeedLogin, tipOk, reload, okMsg = "已取消报名") { api.cancelRegistration(id) }
        } else if (w == "cancel-gathering") {
            runGatheringAction(scope, busy, tip, onNeedLogin, tipOk, reload, okMsg = "这场局已取消") { api.cancelGathering(id) }
        }
    }
}
