/*
 * Callback that publishes the gathering cur by running api.publishGathering with its id through
 * runGatheringAction, along with the shared busy, tip, tipOk and reload states, the login
 * callback and the success message.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering
import kotlinx.coroutines.CoroutineScope

/**
 * cur is fixed when the action is built, so the id sent is the one captured then.
 */
internal class PublishAction(
    private val api: ApiClient,
    private val cur: Gathering,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val tip: MutableState<String>,
    private val onNeedLogin: () -> Unit,
    private val tipOk: MutableState<Boolean>,
    private val reload: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        runGatheringAction(scope, busy, tip, onNeedLogin, tipOk, reload, okMsg = "已发布") { api.publishGathering(cur.id) }
    }
}
