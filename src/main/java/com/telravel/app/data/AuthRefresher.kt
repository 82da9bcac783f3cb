/*
 * Keeps one token-refresh coordinator per Session, created on first use in a map keyed by Session.
 * refreshIfNeeded serialises refreshes behind a coroutine Mutex, while the channel-B counters are
 * guarded by @Synchronized on the instance; noteSuccess and reset clear them.
 */
package com.telravel.app.data

import android.util.Log
import java.util.WeakHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 续命治理，每个 [Session] 一个实例：
 * - 通道 A：受保护请求遇 401 时用 refreshToken 换新票据；同一张被拒的 token 只换一次（锁内判断），
 *   换票被拒（INVALID）即清号，并经 [onExpired] 通知应用壳提示重新登录。
 * - 通道 B：换票成功后重放仍被拒。连续记满 [CHANNEL_B_LIMIT] 次进入冷却，冷却期内不再换票（直接 FAILED），
 *   调用方据此提示重新登录；任何一次非 401 应答都清零。
 */
class AuthRefresher private constructor(private val session: Session) {

    private val lock = Mutex()
    private var channelBFailures = 0
    private var coolingUntil = 0L

    /** 登录过期（换票被拒或重放仍被拒）时回调，由应用壳挂上。 */
    @Volatile
    var onExpired: (() -> Unit)? = null

    /** [tokenUsed] 是被拒的那张 token；别的请求已换过票时直接返回 OK，让调用方用新票重放。 */
    suspend fun refreshIfNeeded(tokenUsed: String): RefreshResult = lock.withLock {
        val current = session.token
        // Example: two requests both rejected with token T; the first refreshes under the lock,
        // and the second then sees session.token differ from T and returns OK without another
        // call.
        if (current.isNotBlank() && current != tokenUsed) return@withLock RefreshResult.OK
        if (isChannelBCoolingDown()) {
            authLog("通道 B 冷却中：不换票")
            return@withLock RefreshResult.FAILED
        }
        val result = ApiClient(session).refresh()
        // A blank tokenUsed means the request carried no token, so INVALID then clears nothing and
        // fires no callback.
        if (result == RefreshResult.INVALID && tokenUsed.isNotBlank()) {
            clearCredentials()
            onExpired?.invoke()
        }
        result
    }

    @Synchronized
    fun noteChannelBFailure() {
        channelBFailures += 1
        authLog("通道 B：重放仍 401（连续第 $channelBFailures 次）")
        // With a limit of 2, the second consecutive failure starts a 60-second cooldown; the
        // callback fires on every failure, not only at the limit.
        if (channelBFailures >= CHANNEL_B_LIMIT) coolingUntil = System.currentTimeMillis() + COOL_DOWN_MS
        onExpired?.invoke()
    }

    @Synchronized
    fun noteSuccess() {
        channelBFailures = 0
        coolingUntil = 0L
    }

    @Synchronized
    fun isChannelBCoolingDown(): Boolean = System.currentTimeMillis() < coolingUntil

    /** 新票据落盘后调用：清掉通道 B 的计数与冷却。 */
    fun reset() = noteSuccess()

    /** 结束会话：清除本地凭据与续命状态。 */
    fun clearCredentials() {
        session.clear()
        reset()
    }

    companion object {
        private const val CHANNEL_B_LIMIT = 2
        private const val COOL_DOWN_MS = 60_000L
        private val instances = WeakHashMap<Session, AuthRefresher>()

        @Synchronized
        fun of(session: Session): AuthRefresher = instances.getOrPut(session) { AuthRefresher(session) }
    }
}

/** 续命日志：只记结论与状态码，不记令牌。 */
internal fun authLog(message: String) {
    Log.i("AuthRefresher", message)
}
