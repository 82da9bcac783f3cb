/*
 * Logout callback: invoke resets the saved return position, wipes stored credentials, then selects
 * tab 3.
 */
package com.telravel.app

import androidx.compose.runtime.MutableState
import com.telravel.app.data.AuthRefresher
import com.telravel.app.data.Session

/** 退出：清空返回位置、清除凭据并切到「我的」tab */
class LogoutAction(
    private val session: Session,
    private val tab: MutableState<Int>,
    private val returnTo: MutableState<NavPos?>,
) : () -> Unit {

    override fun invoke() {
        // Cleared first, so no position from before logout is left in returnTo.
        returnTo.value = null
        // 清除已保存的凭据
        AuthRefresher.of(session).clearCredentials()
        tab.value = 3
    }
}
