/*
 * Holds a Compose-observable counter that only requestRelogin can change.
 */
package com.telravel.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * 认证提示的应用壳级状态：用一个自增计数表示"请求重新登录"触发。
 */
class AuthNoticeState {
    /** 每调用一次 requestRelogin 就 +1。 */
    var reloginTick by mutableStateOf(0)
        /**
         * The private setter keeps each change to exactly one request, starting from 0.
         */
        private set

    fun requestRelogin() {
        reloginTick += 1
    }
}
