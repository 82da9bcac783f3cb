/*
 * Click handler for registering in a gathering. It checks the session each time it is clicked and
 * sends a registration request only when a user is logged in.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Gathering
import com.telravel.app.data.Session
import kotlinx.coroutines.CoroutineScope

internal class RegisterAction(
    private val session: Session,
    private val onNeedLogin: () -> Unit,
    private val api: ApiClient,
    private val cur: Gathering,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val tip: MutableState<String>,
    private val tipOk: MutableState<Boolean>,
    private val reload: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // A logged-out user is sent to onNeedLogin, and no request is made.
        if (!session.loggedIn) {
            onNeedLogin()
        } else {
            // The shown success text is used only on this logged-in path.
            runGatheringAction(scope, busy, tip, onNeedLogin, tipOk, reload, "报名成功，群里见") { api.register(cur.id) }
        }
    }
}
