/*
 * Keeps the login session in a private SharedPreferences file, where each property reads and
 * writes its own key and writes use asynchronous apply(). The avatar is also held in a Compose
 * mutable state, so readers recompose when saveAvatar, save or clear change it. userId falls back
 * to the "userId" claim decoded from the token's JWT payload, and the value is cached once it is
 * found. clear() drops the identity keys but leaves lastMobile and lastUpdateCheck in place.
 */
package com.telravel.app.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject

/**
 * 本地会话持久化：token / refreshToken / nickname / mobile / userId / avatar 等。
 * avatar 单独用可观察状态持有，界面可随新头像刷新。
 */
class Session(context: Context) {
    private val sp = context.getSharedPreferences("telravel_app", Context.MODE_PRIVATE)

    // access token
    var token: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(v) { sp.edit().putString(KEY_TOKEN, v).apply() }

    // refresh token
    var refreshToken: String
        get() = sp.getString(KEY_REFRESH, "") ?: ""
        set(v) { sp.edit().putString(KEY_REFRESH, v).apply() }

    // 最近一次保存过的手机号——clear() 不清除它
    var lastMobile: String
        get() = sp.getString(KEY_LAST_MOBILE, "") ?: ""
        set(v) { sp.edit().putString(KEY_LAST_MOBILE, v).apply() }

    var nickname: String
        get() = sp.getString(KEY_NICK, "") ?: ""
        set(v) { sp.edit().putString(KEY_NICK, v).apply() }

    var mobile: String
        get() = sp.getString(KEY_MOBILE, "") ?: ""
        set(v) { sp.edit().putString(KEY_MOBILE, v).apply() }

    /**
     * The state is read from prefs once, at construction. Later changes must go through
     * saveAvatar, save or clear so the state and the stored value stay in step.
     */
    private val avatarState = mutableStateOf(sp.getString(KEY_AVATAR, "") ?: "")
    var avatar: String
        get() = avatarState.value
        private set(v) { avatarState.value = v }
    fun saveAvatar(url: String) { sp.edit().putString(KEY_AVATAR, url).apply(); avatar = url }

    // 用户ID：优先存的数值，否则从 token 解出
    var userId: Long
        get() {
            // A stored 0 means nothing was saved. Any non-positive stored value is also treated as
            // missing.
            val n = sp.getLong(KEY_UID, 0L)
            if (n > 0) return n
            val fromToken = userIdFromToken(token)
            // A decoded id is stored so later reads skip decoding. A 0 result is not stored, so
            // every read retries the decode until a usable token arrives.
            if (fromToken > 0) sp.edit().putLong(KEY_UID, fromToken).apply()
            return fromToken
        }
        set(v) { sp.edit().putLong(KEY_UID, v).apply() }

    // 上次检查更新时间戳
    var lastUpdateCheck: Long
        get() = sp.getLong(KEY_UPDATE_AT, 0L)
        set(v) { sp.edit().putLong(KEY_UPDATE_AT, v).apply() }

    /**
     * Only checks that the token is non-blank. The token's expiry is not examined.
     */
    val loggedIn get() = token.isNotBlank()

    // token 必存；refreshToken 为空时不覆盖已存的 refresh
    fun save(token: String, nickname: String, mobile: String, userId: Long = 0L, avatar: String = "", refreshToken: String = "") {
        // If userId is 0 and the token payload is {"userId":42}, uid becomes 42. If neither source
        // gives an id, 0 is stored.
        val uid = if (userId > 0) userId else userIdFromToken(token)
        sp.edit().putString(KEY_TOKEN, token).putString(KEY_NICK, nickname).putString(KEY_MOBILE, mobile)
            .putLong(KEY_UID, uid).putString(KEY_AVATAR, avatar).apply {
                if (refreshToken.isNotBlank()) putString(KEY_REFRESH, refreshToken)
                if (mobile.isNotBlank()) putString(KEY_LAST_MOBILE, mobile)
            }.apply()
        // Keeps the observable avatar in line with what was just written.
        this.avatar = avatar
    }

    /** 只换票据、保留其余身份信息；refreshToken 为空时不覆盖已存的 */
    fun saveTokens(token: String, refreshToken: String) {
        sp.edit().putString(KEY_TOKEN, token).apply { if (refreshToken.isNotBlank()) putString(KEY_REFRESH, refreshToken) }.apply()
    }

    fun clear() {
        // lastMobile and lastUpdateCheck are not removed, so they survive logout.
        sp.edit().remove(KEY_TOKEN).remove(KEY_REFRESH).remove(KEY_NICK).remove(KEY_MOBILE).remove(KEY_UID).remove(KEY_AVATAR).apply()
        avatar = ""
    }

    private companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_REFRESH = "refreshToken"
        private const val KEY_LAST_MOBILE = "lastMobile"
        private const val KEY_NICK = "nickname"
        private const val KEY_MOBILE = "mobile"
        private const val KEY_AVATAR = "avatar"
        private const val KEY_UID = "userId"
        private const val KEY_UPDATE_AT = "lastUpdateCheckAt"
        /** 从 JWT 负载中解出 userId，解不出返回 0 */
        fun userIdFromToken(token: String): Long {
            // Only the second dot-separated segment, the JWT payload, is decoded. Fewer than two
            // segments yields 0.
            val parts = token.split('.')
            if (parts.size < 2) return 0L
            return try {
                // Trailing '=' is stripped so the segment is decoded as unpadded URL-safe base64.
                // Any decode or JSON error gives 0, and optLong gives 0 when userId is absent.
                val b64 = parts[1].trimEnd('=')
                val bytes = android.util.Base64.decode(b64, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
                JSONObject(String(bytes, Charsets.UTF_8)).optLong("userId", 0L)
            } catch (_: Throwable) { 0L }
        }
    }
}
