/*
 * Runs the submit action of a combined login and registration form whose fields are Compose
 * MutableState holders shared with the screen. It first checks the input without waiting, then
 * launches a coroutine in scope that calls register or login depending on registerMode. On success
 * it saves the returned tokens and profile into session, clears both password fields and calls
 * onLoggedIn. Any exception is turned into a message in error, with a fallback message chosen by
 * mode.
 */
package com.telravel.app.ui

import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.ApiException
import com.telravel.app.data.LoginResult
import com.telravel.app.data.Session
import com.telravel.app.data.humanize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoginAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val mobile: MutableState<String>,
    private val password: MutableState<String>,
    private val error: MutableState<String>,
    private val registerMode: MutableState<Boolean>,
    private val password2: MutableState<String>,
    private val api: ApiClient,
    private val session: Session,
    private val onLoggedIn: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Taps that arrive while a request is running are ignored.
        if (busy.value) return
        if (mobile.value.length < 11 || password.value.isBlank()) {
            error.value = "手机号或密码还没填完整"
            return
        }
        if (registerMode.value && password.value.length < 8) {
            error.value = "密码至少 8 位"
            return
        }
        if (registerMode.value && password.value != password2.value) {
            error.value = "两次输入的密码不一致"
            return
        }
        // Busy is set before the launch so that the check above covers the whole request, and
        // finally clears it again.
        busy.value = true
        scope.launch {
            try {
                val r = if (registerMode.value) {
                    api.register(mobile.value, password.value)
                } else {
                    api.login(mobile.value, password.value)
                }
                if (r is LoginResult.Error) throw ApiException(r.message)
                session.save(r.token, r.nickname, r.mobile, r.userId, r.avatar, r.refreshToken)
                session.lastMobile = mobile.value.trim()
                password.value = ""
                password2.value = ""
                onLoggedIn()
            } catch (e: Exception) {
                error.value = e.humanize(if (registerMode.value) "注册失败，稍后再试" else "登录失败，稍后再试")
            } finally {
                busy.value = false
            }
        }
    }
}
