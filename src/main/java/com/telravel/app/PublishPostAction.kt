/*
 * Post-publishing entry with the same login gate as PublishAction, but with no draft id to reset.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState
import com.telravel.app.data.Session

/** 发贴入口：未登录跳「我的」，已登录显示发贴蒙层 */
class PublishPostAction(
    private val session: Session,
    private val tab: MutableState<Int>,
    private val showPublishPost: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Logged-out callers land on tab 3, and showPublishPost is left untouched.
        if (!session.loggedIn) {
            tab.value = 3
            return
        }
        showPublishPost.value = true
    }
}
