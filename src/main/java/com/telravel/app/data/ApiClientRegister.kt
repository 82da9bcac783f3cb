/*
 * Registers a new account with mobile and password on the IO dispatcher. Like login, it persists
 * the returned tokens and maps token and userInfo into a LoginResult with fallback values.
 */
package com.telravel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.register(mobile: String, password: String): LoginResult = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("mobile", mobile)
        .put("password", password)
    val data = request("POST", "/auth/register", payload.toString(), false)
    val token = data.optString("token")
    if (token.isBlank()) throw ApiException("注册成功但没拿到 token")
    // A missing userInfo becomes an empty object, so nickname falls back to the fixed default,
    // mobile to the number entered, and userId to 0.
    val userInfo = data.optJSONObject("userInfo") ?: JSONObject()
    val refreshToken = data.str("refreshToken")
    persistIssuedTokens(token, refreshToken, mobile)
    LoginResult(
        token = token,
        nickname = userInfo.str("nickname").ifBlank { "旅人" },
        mobile = userInfo.str("mobile").ifBlank { mobile },
        userId = userInfo.optLong("id"),
        avatar = userInfo.str("avatar"),
        refreshToken = refreshToken
    )
}
