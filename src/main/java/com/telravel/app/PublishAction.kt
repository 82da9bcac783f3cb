/*
 * Entry for publishing a gathering, gated on session.loggedIn: when logged out it selects tab 3
 * and returns without touching the draft or the overlay.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState
import com.telravel.app.data.Session

/** 发活动入口：未登录→切到「我的」tab；已登录→草稿 id 置 0 并显示发布蒙层 */
class PublishAction(
    private val session: Session,
    private val tab: MutableState<Int>,
    private val publishDraftId: MutableState<Long>,
    private val showPublish: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        if (!session.loggedIn) {
            tab.value = 3
            return
        }
        // Reset before the overlay flag is raised, so publishDraftId already holds 0 when
        // showPublish becomes true.
        publishDraftId.value = 0L
        showPublish.value = true
    }
}
