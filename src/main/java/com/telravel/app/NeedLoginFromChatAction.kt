/*
 * Chat-screen variant of the login-required callback. It holds the same twelve references and
 * forwards them unchanged, so it behaves like NeedLoginAction.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ChatTarget
import com.telravel.app.data.Session

/** 需要登录时的回调，转给 onNeedLogin */
class NeedLoginFromChatAction(
    private val session: Session,
    private val tab: MutableState<Int>,
    private val openedGathering: MutableState<Long?>,
    private val openedPost: MutableState<Long?>,
    private val openedChat: MutableState<ChatTarget?>,
    private val showPublish: MutableState<Boolean>,
    private val showPublishPost: MutableState<Boolean>,
    private val showMine: MutableState<Boolean>,
    private val showMembership: MutableState<Boolean>,
    private val showNearby: MutableState<Boolean>,
    private val showNotifications: MutableState<Boolean>,
    private val returnTo: MutableState<NavPos?>,
) : () -> Unit {

    /**
     * openedGathering and openedPost are both MutableState<Long?>, so only their positions tell
     * onNeedLogin which is which.
     */
    override fun invoke() {
        onNeedLogin(session, tab, openedGathering, openedPost, openedChat, showPublish, showPublishPost, showMine, showMembership, showNearby, showNotifications, returnTo)
    }
}
