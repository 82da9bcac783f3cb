/*
 * Fetches and unlocks the chat-quota gate for one target user over HttpURLConnection, turning the
 * data object of each JSON response into a ContactGateStatus. Both public calls run on
 * Dispatchers.IO and go through request. request sends the session token and treats an HTTP 401,
 * or a body with code 401, as logged out. It then asks AuthRefresher to refresh and replays the
 * call exactly once. Non-2xx statuses and nonzero business codes come back as
 * ContactGateHttpException, which status and unlock turn into user-facing ApiException text.
 */
package com.telravel.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 沟通额度门控客户端。
 *
 * 鉴权统一走 [request]：401 → [AuthRefresher] 静默刷新 → 原请求只重试一次。
 *
 * 端点：
 * - GET  /contact-gate/status
 * - POST /contact-gate/unlock
 */
class ContactGateApi(private val session: Session) {

    /**
     * Read on every request, so a new ApiBase.current value applies from the next call on.
     */
    private val base: String get() = ApiBase.current

    /** GET /contact-gate/status?targetUserId= */
    suspend fun status(targetUserId: Long): ContactGateStatus = withContext(Dispatchers.IO) {
        val data = try {
            request("GET", "/contact-gate/status?targetUserId=$targetUserId", null)
        } catch (e: ContactGateHttpException) {
            // Only HTTP failures are mapped here, while SessionExpired and ApiException from
            // request pass through unchanged. A business-code failure has httpCode 0, so it gets
            // the generic text.
            throw ApiException(
                when (e.httpCode) {
                    400 -> "这个用户不能打招呼，换一个人试试"
                    403 -> "还不能查看与 TA 的沟通状态"
                    else -> "服务暂时没能回应，稍后再试"
                }
            )
        }
        parseStatus(data)
    }

    /** POST /contact-gate/unlock，body {targetUserId} */
    suspend fun unlock(targetUserId: Long): ContactGateStatus = withContext(Dispatchers.IO) {
        val body = JSONObject().put("targetUserId", targetUserId).toString()
        val data = try {
            request("POST", "/contact-gate/unlock", body)
        } catch (e: ContactGateHttpException) {
            // 按 HTTP 状态码与业务文案映射成中文提示
            throw ApiException(unlockErrorText(e))
        }
        parseStatus(data)
    }

    /** 调试开关 [DebugOnly.failAuth] 先于网络命中，直接按 401 处理。 */
    private suspend fun request(method: String, path: String, body: String?, replay: Boolean = false): JSONObject {
        // Captured once, so the same value is sent and later passed to refreshIfNeeded.
        val token = session.token
        val http: Int
        val text: String
        if (DebugOnly.failAuth(path)) {
            http = 401; text = ""
        } else {
            val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                // Redirects are not followed, so a 3xx reaches the explicit redirect check below.
                instanceFollowRedirects = false
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            http = conn.responseCode
            // errorStream may be null, and a missing stream yields an empty string.
            text = (if (http in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
        }
        // HTTP 401 或响应体 code=401 都视为未登录。
        val is401 = http == 401 || ((!text.startsWith("<")) && runCatching { JSONObject(text).optInt("code", 0) }.getOrNull() == 401)
        // Example: HTTP 200 with body {"code":401} counts as 401. A body starting with "<" is not
        // parsed, and unparsable text gives null rather than 401.
        if (is401) {
            // A second 401 on the replayed call means the refreshed token was also rejected. It is
            // reported to the refresher and ends the session, so recursion stops at depth two.
            if (replay) {
                AuthRefresher.of(session).noteChannelBFailure()
                throw SessionExpired()
            }
            when (AuthRefresher.of(session).refreshIfNeeded(token)) {
                // Replays the same method, path and body with replay=true. The replayed call reads
                // session.token afresh at its start.
                RefreshResult.OK -> return request(method, path, body, replay = true)
                RefreshResult.INVALID -> throw SessionExpired()
                RefreshResult.DISABLED -> throw ApiException("账号已被禁用，请联系客服")
                // 通道 B 冷却中时提示重新登录，否则按网络问题提示。
                RefreshResult.FAILED -> throw if (AuthRefresher.of(session).isChannelBCoolingDown())
                    ApiException("登录已过期 · 重新登录后可正常使用")
                else ApiException("网络不通或服务暂时不可用，请稍后重试")
            }
        }
        // Reached for every non-401 response, including 3xx and error statuses.
        AuthRefresher.of(session).noteSuccess()
        if (http in 300..399) {
            // 3xx 重定向单独提示。
            throw ApiException("接口被重定向（$http），域名或路径不对")
        }
        // The msg or message text of the body, or an empty string, becomes bizMessage for the
        // callers' mappings.
        if (http !in 200..299) throw ContactGateHttpException(http, errMsg(text))
        // 返回 HTML 时单独提示。
        if (text.startsWith("<")) throw ApiException("接口返回的是网页而不是数据")
        val json = runCatching { JSONObject(text) }.getOrElse { throw ApiException("响应不是 JSON") }
        val bizCode = json.optInt("code", 0)
        // code 非 0 视为业务错误。
        if (bizCode != 0) {
            // httpCode 0 marks a business failure inside a 2xx response.
            throw ContactGateHttpException(0, json.optString("msg").ifBlank { json.optString("message") })
        }
        // A missing data object yields an empty JSONObject, so parseStatus fills in 0, false and
        // empty strings.
        return json.optJSONObject("data") ?: JSONObject()
    }

    private fun errMsg(text: String): String {
        // Empty or HTML bodies carry no message and are not parsed.
        if (text.isBlank() || text.startsWith("<")) return ""
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return ""
        return o.optString("msg").ifBlank { o.optString("message") }
    }

    private fun parseStatus(o: JSONObject): ContactGateStatus = ContactGateStatus(
        targetUserId = o.optLong("targetUserId"),
        isVip = o.optBoolean("isVip"),
        vipExpireAt = str(o, "vipExpireAt"),
        canInitiateChat = o.optBoolean("canInitiateChat"),
        initiationReason = str(o, "initiationReason"),
        contactUnlocked = o.optBoolean("contactUnlocked"),
        canViewContact = o.optBoolean("canViewContact"),
        quotaBalance = o.optInt("quotaBalance"),
        unlockCost = o.optInt("unlockCost"),
        shareRewardQuota = o.optInt("shareRewardQuota"),
        shareDailyCap = o.optInt("shareDailyCap"),
    )

    /** optString 对 JSON null 返回 "null" 串——这类值必须归为空串 */
    private fun str(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key).let { if (it == "null") "" else it }
}
