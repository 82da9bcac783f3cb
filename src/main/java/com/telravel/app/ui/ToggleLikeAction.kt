/*
 * A zero-argument callback that hands its captured session, login callback, scope, post and liking
 * states, API client and tip state to toggleLike. Because it has that shape, it can be passed
 * wherever a () -> Unit is expected. Each call forwards the same holders, so it always acts on
 * their current values.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState

import com.telravel.app.data.ApiClient
import com.telravel.app.data.Post
import com.telravel.app.data.Session

import kotlinx.coroutines.CoroutineScope

internal class ToggleLikeAction(
    private val session: Session,
    private val onNeedLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val postState: MutableState<Post?>,
    private val likingState: MutableState<Boolean>,
    private val api: ApiClient,
    private val sendTipState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        toggleLike(session, onNeedLogin, scope, postState, likingState, api, sendTipState)
    }
}
