/*
 * Gathering-screen variant of the login-required callback. It captures the same twelve state
 * references as NeedLoginAction, and its invoke makes the identical onNeedLogin call, so the two
 * behave alike.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ChatTarget
import com.telravel.app.data.Session

/** 活动页需要登录时的回调，转给 onNeedLogin */
class NeedLoginFromGatheringAction(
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
     * Keep this list in step with onNeedLogin's signature; the six Boolean states are
     * interchangeable to the compiler.
     */
    override fun invoke() {
        onNeedLogin(session, tab, openedGathering, openedPost, openedChat, showPublish, showPublishPost, showMine, showMembership, showNearby, showNotifications, returnTo)
    }
}
