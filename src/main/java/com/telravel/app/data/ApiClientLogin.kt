/*
 * Logs in with mobile and password on the IO dispatcher. It stores the issued tokens through
 * persistIssuedTokens, then builds a LoginResult from the response's token and userInfo, using
 * defaults for any missing fields.
 */
package com.telravel.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.login(mobile: String, password: String): LoginResult = withContext(Dispatchers.IO) {
    val payload = JSONObject()
        .put("mobile", mobile)
        .put("password", password)
    val data = request("POST", "/auth/login/password", payload.toString(), false)
    val token = data.optString("token")
    // optString gives an empty string for a missing token, so a response without one is rejected
    // here before anything is persisted.
    if (token.isBlank()) throw ApiException("登录成功但没拿到 token")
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
