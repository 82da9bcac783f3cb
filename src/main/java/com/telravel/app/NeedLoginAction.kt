/*
 * Packs the shared navigation state into a single () -> Unit callback. The twelve fields hold
 * references to the caller's MutableState objects, so onNeedLogin reads and writes the same state
 * the caller created.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ChatTarget
import com.telravel.app.data.Session

/** 需要登录时的回调：把全部 tab+mutableState 捕获成字段，invoke 转给 onNeedLogin */
class NeedLoginAction(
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
     * The arguments must stay in onNeedLogin's parameter order; six of them are
     * MutableState<Boolean>, so a swap between them would still compile.
     */
    override fun invoke() {
        onNeedLogin(session, tab, openedGathering, openedPost, openedChat, showPublish, showPublishPost, showMine, showMembership, showNearby, showNotifications, returnTo)
    }
}
