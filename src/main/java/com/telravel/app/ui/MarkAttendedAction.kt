/*
 * Click handler that, when invoked, passes a request to complete this gathering to
 * runGatheringAction, along with the shared busy, tip, tipOk and reload states, the login callback
 * and the success text.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering
import kotlinx.coroutines.CoroutineScope

/** 把这场聚会标记为已成行 */
internal class MarkAttendedAction(
    private val api: ApiClient,
    private val cur: Gathering,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val tip: MutableState<String>,
    private val onNeedLogin: () -> Unit,
    private val tipOk: MutableState<Boolean>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // The request lambda reads cur.id, so it always targets the gathering given at
        // construction.
        runGatheringAction(scope, busy, tip, onNeedLogin, tipOk, reload, "已标记成行") { api.completeGathering(cur.id) }
    }
}
