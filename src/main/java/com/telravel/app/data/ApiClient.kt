/*
 * Wraps the backend's JSON-over-HTTP API: each public suspend method switches to Dispatchers.IO,
 * builds a path and JSON body, and maps the reply's data field into model objects, filling in
 * defaults for missing fields. Every call goes through request or requestArray into envelope.
 * envelope sends once with the session token; on an HTTP or body-level 401 it asks AuthRefresher
 * to renew, replays exactly once, and throws SessionExpired if the replay is still rejected.
 * finish unwraps the {code, msg, data} envelope and turns redirects, non-2xx replies, HTML and
 * nonzero codes into ApiException. Session holds the token pair that login, register and
 * refreshOnce write and that every protected call reads.
 */
package com.telravel.app.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 后端接口调用。
 *
 * 鉴权失效由 AuthRefresher 统一治理：受保护请求遇 401 先静默续命再重放一次，
 * 呼叫方拿到 SessionExpired 才该回登录页。
 */

class ApiClient(private val session: Session) {

    // 运行时取生效地址
    private val base get() = ApiBase.current

    /**
     * Sends with auth=false, so no refresh is attempted. An HTTP 401 reaches finish and comes back
     * as SessionExpired, which the clause below maps to the fixed credentials message. A 200 reply
     * whose body code is nonzero becomes an ApiException carrying the server's msg instead.
     */
    suspend fun login(mobile: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("mobile", mobile).put("password", password).toString()
            val obj = request("POST", "/auth/login", body, auth = false)
            persistIssuedTokens(str(obj, "token"), str(obj, "refreshToken"), mobile)
            LoginResult.Ok(meProfile(obj.optJSONObject("user") ?: JSONObject()), str(obj, "token"), str(obj, "refreshToken"))
        } catch (e: CancellationException) {
            // Rethrown before the general catch so that coroutine cancellation propagates instead
            // of turning into a LoginResult.Error.
            throw e
        } catch (e: SessionExpired) {
            // 登录接口的 401 表示手机号或密码不正确，而不是会话过期
            LoginResult.Error("账号或密码不正确")
        } catch (e: Exception) {
            // Any other failure (network, redirect, non-JSON, business error) is reported through
            // its message, which may be an empty string.
            LoginResult.Error(e.message.orEmpty())
        }
    }

    /**
     * Same flow as login, but there is no separate SessionExpired clause. An HTTP 401 here lands
     * in the general catch, and whatever message that exception carries becomes the error text.
     */
    suspend fun register(mobile: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().put("mobile", mobile).put("password", password).toString()
            val obj = request("POST", "/auth/register", body, auth = false)
            persistIssuedTokens(str(obj, "token"), str(obj, "refreshToken"), mobile)
            LoginResult.Ok(meProfile(obj.optJSONObject("user") ?: JSONObject()), str(obj, "token"), str(obj, "refreshToken"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoginResult.Error(e.message.orEmpty())
        }
    }

    /**
     * 登录与注册成功后统一落令牌：先落盘，记下手机号，再重置 AuthRefresher 的续命状态。
     */
    internal fun persistIssuedTokens(token: String, refreshToken: String, mobile: String) {
        // Tokens are written first so that anything triggered by reset already sees the new pair
        // in Session.
        session.saveTokens(token, refreshToken)
        // A blank mobile leaves the previously remembered number untouched instead of overwriting
        // it.
        if (mobile.isNotBlank()) session.lastMobile = mobile
        AuthRefresher.of(session).reset()
    }

    /**
     * 用 refreshToken 续命。永远跑在 IO 线程。
     * 结论只有 OK/INVALID/DISABLED/FAILED 四个枚举值，日志只记 HTTP 状态码与业务 code。
     */
    internal suspend fun refresh(): RefreshResult = withContext(Dispatchers.IO) {
        // 续命拿到 INVALID 时在同一协程内再打一次，两次都拒才认定登录过期。
        val first = refreshOnce()
        // Only INVALID earns a second attempt. OK, DISABLED and FAILED are returned as they are,
        // so a network failure never causes a retry here.
        if (first != RefreshResult.INVALID) return@withContext first
        authLog("通道 A：401，锁内重试一次（不解析 msg；第二次仍拒才清号）")
        // The second result is final. For example, INVALID then OK yields OK, while INVALID twice
        // yields INVALID.
        refreshOnce()
    }

    // 单次续命尝试，对外只交出 RefreshResult。
    private suspend fun refreshOnce(): RefreshResult {
        // With a blank refreshToken both attempts in refresh take this early exit, so refresh
        // returns INVALID without any network call.
        val refreshToken = session.refreshToken
        if (refreshToken.isBlank()) {
            // 没有 refreshToken 等同于登录凭证已失效
            authLog("跳过：本地没有 refreshToken")
            return RefreshResult.INVALID
        }
        // RefreshCalls.next() only feeds the log line; it does not affect the result.
        authLog("发起 /auth/refresh（本进程第 ${RefreshCalls.next()} 次）")
        val raw = try {
            val body = JSONObject().put("refreshToken", refreshToken).toString()
            // Sent unauthenticated with an empty token, so no Authorization header is attached and
            // the stale access token is not sent.
            send("POST", "/auth/refresh", body, auth = false, token = "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            authLog("结果 FAILED：网络异常")
            return RefreshResult.FAILED // 网络异常：不清号
        }
        // 只有 2xx 才解析响应体；否则从原文里取业务 code
        val root = if (raw.code in 200..299) runCatching { JSONObject(raw.text) }.getOrNull() else null
        // The code comes from the parsed body on 2xx, or is scraped from the raw text otherwise.
        // For example, HTTP 401 with {"code":401} gives code 401, while an HTML error page gives
        // 0.
        val code = root?.optInt("code", 0) ?: bizCode(raw.text)
        val data = root?.optJSONObject("data")
        val newToken = data?.let { str(it, "token") }.orEmpty()
        // Success requires all three conditions. A 2xx reply with code 0 but no token in data
        // falls through to the classification below and ends up as FAILED.
        if (raw.code in 200..299 && code == 0 && newToken.isNotBlank()) {
            val newRefresh = data?.let { str(it, "refreshToken") }.orEmpty()
            // If the reply carries no new refreshToken, an empty string is saved alongside the new
            // access token.
            session.saveTokens(newToken, newRefresh)
            authLog("结果 OK：新令牌对已落盘")
            return RefreshResult.OK
        }
        // Either signal counts: HTTP 200 with body code 401 gives INVALID, HTTP 403 gives
        // DISABLED, and HTTP 500 with code 0 gives FAILED.
        val result = if (raw.code == 401 || code == 401) {
            RefreshResult.INVALID // refreshToken 本身过期/被踢 → 登录过期
        } else if (raw.code == 403 || code == 403) {
            RefreshResult.DISABLED // 账号被禁用
        } else {
            RefreshResult.FAILED // 其它错误：保留登录态
        }
        // result 只打枚举，不带 msg。
        authLog("结果 ${result}（HTTP ${raw.code} / code $code）")
        return result
    }

    /**
     * GET /auth/me through the protected path, so a 401 triggers renewal and one replay.
     */
    suspend fun me(): MeProfile = withContext(Dispatchers.IO) { meProfile(request("GET", "/auth/me")) }

    suspend fun updateMe(avatar: String): MeProfile = withContext(Dispatchers.IO) {
        val body = JSONObject().put("avatar", avatar).toString()
        meProfile(request("PUT", "/auth/me", body))
    }

    /**
     * Public list sent with auth=false. A 401 here does not trigger renewal and surfaces as
     * SessionExpired from finish.
     */
    suspend fun gatherings(page: Int, size: Int): Page<Gathering> = withContext(Dispatchers.IO) {
        val obj = request("GET", "/gathering/list?page=$page&size=$size", auth = false)
        val arr = obj.optJSONArray("list") ?: JSONArray()
        // The total defaults to 0 when absent. Entries that are not JSON objects make
        // getJSONObject throw, which fails the whole page.
        Page((0 until arr.length()).map { gathering(arr.getJSONObject(it)) }, obj.optInt("total"))
    }

    suspend fun gatheringDetail(id: Long): Gathering = withContext(Dispatchers.IO) {
        gathering(request("GET", "/gathering/$id"))
    }

    /** 报名 */
    suspend fun register(id: Long) = withContext(Dispatchers.IO) {
        // The empty "{}" body makes open set doOutput and a JSON content type for this POST.
        request("POST", "/gathering/$id/register", body = "{}")
        Unit
    }

    suspend fun posts(page: Int, size: Int): Page<Post> = withContext(Dispatchers.IO) {
        val obj = request("GET", "/post/list?page=$page&size=$size")
        val arr = obj.optJSONArray("list") ?: JSONArray()
        Page((0 until arr.length()).map { post(arr.getJSONObject(it)) }, obj.optInt("total"))
    }

    /** like=true 点赞，false 取消 */
    suspend fun like(id: Long, like: Boolean) = withContext(Dispatchers.IO) {
        // The same path serves both directions; only the HTTP method tells the server whether to
        // like or unlike.
        request(if (like) "POST" else "DELETE", "/post/$id/like", body = "{}")
        Unit
    }

    /** 帖子详情 */
    suspend fun postDetail(id: Long): Post = withContext(Dispatchers.IO) {
        post(request("GET", "/post/$id"))
    }

    /** 帖子评论 */
    suspend fun comments(postId: Long, page: Int = 1, size: Int = 100): List<PostComment> =
        withContext(Dispatchers.IO) {
            // An absent list gives an empty result. Non-object entries are skipped, and entries
            // without a positive id are filtered out at the end.
            val arr = request("GET", "/post/$postId/comments?page=$page&size=$size").optJSONArray("list") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { c ->
                    val user = c.optJSONObject("user") ?: JSONObject()
                    // Prefers the comment's own userId and falls back to the nested user.id when
                    // it is 0 or missing.
                    val userId = c.optLong("userId").takeIf { it > 0 } ?: user.optLong("id")
                    // parentId becomes null when it is missing, JSON null or 0, so only a positive
                    // id marks a reply.
                    PostComment(
                        id = c.optLong("id"), userId = userId,
                        parentId = if (c.isNull("parentId")) null else c.optLong("parentId").takeIf { it > 0 },
                        content = str(c, "content"), createTime = str(c, "createTime"),
                        nickname = str(user, "nickname").orEmpty().ifBlank { "用户$userId" },
                        avatar = str(user, "avatar")
                    )
                }
            }.filter { it.id > 0 }
        }

    /**
     * parentId is put into the body only when it is non-null, so a top-level comment sends no
     * parentId key at all.
     */
    suspend fun addComment(postId: Long, content: String, parentId: Long? = null) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("postId", postId).put("content", content).apply {
            if (parentId != null) put("parentId", parentId)
        }.toString()
        request("POST", "/comment/add", body = body).optLong("id")
    }

    suspend fun deleteComment(commentId: Long) = withContext(Dispatchers.IO) {
        request("DELETE", "/comment/$commentId")
        Unit
    }

    /**
     * The images field is sent as a string holding array text, not as a JSON array. For example,
     * listOf("a.jpg") becomes the string ["a.jpg"], which post() parses back the same way.
     */
    suspend fun publishPost(content: String, images: List<String>): Long = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("content", content)
            .put("images", images.joinToString(",", "[", "]") { "\"$it\"" })
            .toString()
        // Returns 0 when the reply's data has no id.
        request("POST", "/post/create", body).optLong("id")
    }

    /**
     * 上传字节到后端 /upload/image（需登录态，multipart）。
     *
     * 401 时静默续命，再用新令牌重传一次（multipart 流不可复用，故每次重写请求体）；
     * 重传仍 401 才升级为 SessionExpired。
     */
    suspend fun uploadImage(bytes: ByteArray, fileName: String, mime: String): String = withContext(Dispatchers.IO) {
        // One boundary per upload is shared by both attempts. It is derived from the current time
        // in milliseconds.
        val boundary = "----telravel${System.currentTimeMillis()}"
        // The token is captured before sending so that the same value can be handed to
        // renewThenReplay as the token that was rejected.
        val token = session.token

        // A local function so that the replay can rebuild the connection and rewrite the whole
        // body with a different bearer token.
        fun attempt(bearer: String): Raw {
            // When DebugOnly.failAuth matches the upload path, a 401 Raw with empty text is
            // returned without opening a connection.
            if (DebugOnly.failAuth("/upload/image")) return Raw(HttpURLConnection.HTTP_UNAUTHORIZED, "")
            // The longer timeouts (20 s connect, 60 s read) here, compared with open's 15 s and 20
            // s, allow for large bodies.
            val conn = (URL("$base/upload/image").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                if (bearer.isNotBlank()) setRequestProperty("Authorization", "Bearer $bearer")
            }
            // The closing "--boundary--" line after the bytes ends the single-part body.
            conn.outputStream.use { os ->
                fun head(s: String) = os.write(s.toByteArray(Charsets.UTF_8))
                head("--$boundary\r\n")
                head("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n")
                head("Content-Type: $mime\r\n\r\n")
                os.write(bytes)
                head("\r\n--$boundary--\r\n")
            }
            return read(conn)
        }

        var raw = attempt(token)
        // Covers both an HTTP 401 and a body code of 401. The replay may throw SessionExpired or
        // ApiException itself, depending on the refresh result.
        if (isAuthFailure(raw)) {
            raw = renewThenReplay(token) { attempt(it) }
        }
        // Reached only when the replay after a successful refresh is still rejected.
        if (isAuthFailure(raw)) {
            AuthRefresher.of(session).noteChannelBFailure()
            throw SessionExpired()
        }
        // Recorded before finish, so it is noted even if finish then throws for a non-2xx reply or
        // a nonzero code.
        AuthRefresher.of(session).noteSuccess()
        // A missing data object or a blank url both end in the ApiException below.
        val json = finish(raw).optJSONObject("data")
        str(json ?: JSONObject(), "url").takeIf { !it.isNullOrBlank() }
            ?: throw ApiException("图片传上去了但没拿到地址")
    }

    // 智能创建功能开关是否开启
    suspend fun intakeEnabled(): Boolean = withContext(Dispatchers.IO) {
        // Defaults to false when the reply has no enabled field.
        request("GET", "/intake/status").optBoolean("enabled", false)
    }

    // 解析一句话，得到局的草稿
    suspend fun parseIntake(text: String): IntakeDraft = withContext(Dispatchers.IO) {
        // Protected POST. The draft fields are read straight from the reply's data, and missing
        // numbers or booleans default to 0 or false.
        val obj = request(
            "POST", "/intake/gathering",
            JSONObject().put("text", text).toString(),
        )
        IntakeDraft(
            title = str(obj, "title"),
            category = str(obj, "category"),
            city = str(obj, "city"),
            location = str(obj, "location"),
            startTime = str(obj, "startTime"),
            maxParticipants = obj.optInt("maxParticipants"),
            description = str(obj, "description"),
            missingFields = strList(obj.optJSONArray("missingFields")),
            assumptions = strList(obj.optJSONArray("assumptions")),
            nextQuestion = str(obj, "nextQuestion"),
            ready = obj.optBoolean("ready"),
        )
    }

    // 「我发起的」
    suspend fun myGatherings(page: Int = 1, size: Int = 50): List<Gathering> = withContext(Dispatchers.IO) {
        // Non-object entries are dropped, but unlike most lists here there is no id filter.
        val arr = request("GET", "/gathering/my?page=$page&size=$size").optJSONArray("list") ?: JSONArray()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::gathering) }
    }

    // 「我参加的」
    suspend fun myRegistrations(page: Int = 1, size: Int = 50): List<Gathering> = withContext(Dispatchers.IO) {
        val arr = request("GET", "/gathering/my-registrations?page=$page&size=$size").optJSONArray("list") ?: JSONArray()
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::gathering) }
    }

    /**
     * Coordinates are sent as JSON numbers. The reply's content is ignored; only errors surface.
     */
    suspend fun updateLocation(lat: Double, lng: Double) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("latitude", lat).put("longitude", lng).toString()
        request("POST", "/location/update", body)
        Unit
    }

    suspend fun nearbyUsers(lat: Double, lng: Double, radiusKm: Double = 5.0, limit: Int = 20): List<NearbyUser> =
        withContext(Dispatchers.IO) {
            // This endpoint's data is a bare array, hence requestArray. The doubles are written
            // into the query with their default string form, for example 5.0 for the default
            // radius.
            val arr = requestArray("GET", "/location/nearby-users?latitude=$lat&longitude=$lng&radius=$radiusKm&limit=$limit")
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { o ->
                    NearbyUser(o.optLong("userId"), str(o, "nickname").orEmpty().ifBlank { "旅人" },
                        str(o, "avatar"), o.optDouble("distance", 0.0), str(o, "city"),
                        o.optBoolean("outOfRange"), str(o, "updatedAt"))
                }
            }.filter { it.userId > 0 }
        }

    /**
     * Each entry is parsed as a full post plus a distance that defaults to 0.0. Posts without a
     * positive id are dropped.
     */
    suspend fun nearbyPosts(lat: Double, lng: Double, radiusKm: Double = 5.0, limit: Int = 20): List<NearbyPost> =
        withContext(Dispatchers.IO) {
            val arr = requestArray("GET", "/location/nearby-posts?latitude=$lat&longitude=$lng&radius=$radiusKm&limit=$limit")
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { NearbyPost(post(it), it.optDouble("distance", 0.0)) }
            }.filter { it.post.id > 0 }
        }

    /** 通知列表（status 留空表示全部） */
    suspend fun notifications(page: Int = 1, size: Int = 20, status: String = ""): Page<NotificationItem> =
        withContext(Dispatchers.IO) {
            // The status parameter is added only when it is non-blank. For example, page=1&size=20
            // alone means all notifications.
            val q = "page=$page&size=$size" + if (status.isNotBlank()) "&status=$status" else ""
            val obj = request("GET", "/notification/list?$q")
            val arr = obj.optJSONArray("list") ?: JSONArray()
            Page(
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let {
                        NotificationItem(it.optLong("id"), str(it, "type"), str(it, "title").ifBlank { "新消息" },
                            str(it, "content"), str(it, "status"), relatedType = str(it, "relatedType"),
                            relatedId = it.optLong("relatedId"), fromUserId = it.optLong("fromUserId"),
                            fromUserNickname = str(it, "fromUserNickname"), fromUserAvatar = str(it, "fromUserAvatar"),
                            createTime = str(it, "createTime"))
                    }
                }.filter { it.id > 0 },
                obj.optInt("total")
            )
        }

    /**
     * Returns 0 when unreadCount is absent.
     */
    suspend fun notificationUnread(): Int = withContext(Dispatchers.IO) {
        request("GET", "/notification/unread-count").optInt("unreadCount")
    }

    suspend fun markNotificationRead(id: Long) = withContext(Dispatchers.IO) {
        request("POST", "/notification/read/$id")
        Unit
    }

    /**
     * Returns the affected count from the reply, or 0 if it is absent.
     */
    suspend fun markAllNotificationsRead(): Int = withContext(Dispatchers.IO) {
        request("POST", "/notification/read-all").optInt("affected")
    }

    /** 举报（type: USER / POST / GATHERING） */
    suspend fun submitReport(
        reportedUserId: Long, type: String, reason: String,
        relatedType: String = "", relatedId: Long = 0,
    ) = withContext(Dispatchers.IO) {
        // relatedType and relatedId are optional and are included only when non-blank and positive
        // respectively.
        val body = JSONObject()
            .put("reportedUserId", reportedUserId).put("type", type).put("reason", reason)
            .apply {
                if (relatedType.isNotBlank()) put("relatedType", relatedType)
                if (relatedId > 0) put("relatedId", relatedId)
            }.toString()
        request("POST", "/report/submit", body)
        Unit
    }

    /**
     * Missing fields fall back to neutral values: discountRate 1.0, matchBoost 0.0, and a default
     * level name.
     */
    suspend fun myLevel(): MembershipLevel = withContext(Dispatchers.IO) {
        val o = request("GET", "/membership/my-level")
        MembershipLevel(
            level = o.optInt("level"),
            levelName = str(o, "levelName").orEmpty().ifBlank { "普通会员" },
            levelDesc = str(o, "levelDesc"),
            badgeColor = str(o, "badgeColor"),
            currentPoints = o.optInt("currentPoints"),
            totalPoints = o.optInt("totalPoints"),
            discountRate = o.optDouble("discountRate", 1.0),
            matchBoost = o.optDouble("matchBoost", 0.0),
            dailyLikeBonus = o.optInt("dailyLikeBonus"),
            minPoints = o.optInt("minPoints"),
        )
    }

    /**
     * Missing or blank benefit strings are dropped. Plans are not filtered by code.
     */
    suspend fun membershipPlans(): List<MembershipPlan> = withContext(Dispatchers.IO) {
        val arr = requestArray("GET", "/membership/plans")
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                val benefits = o.optJSONArray("benefits")
                    ?.let { b -> (0 until b.length()).map { b.optString(it) } }.orEmpty()
                    .filter { it.isNotBlank() }
                // An empty plan name is replaced by the default label.
                MembershipPlan(str(o, "code"), str(o, "name").orEmpty().ifBlank { "会员" },
                    str(o, "priceYuan"), o.optInt("periodDays"), o.optBoolean("autoRenew"),
                    benefits, o.optBoolean("recommended"))
            }
        }
    }

    suspend fun membershipSubscription(): MembershipSub = withContext(Dispatchers.IO) {
        val o = request("GET", "/membership/subscription")
        MembershipSub(
            active = o.optBoolean("active"),
            planCode = str(o, "planCode"),
            status = str(o, "status"),
            autoRenew = o.optBoolean("autoRenew"),
            currentPeriodEnd = str(o, "currentPeriodEnd"),
            remainDays = o.optInt("remainDays"),
            expiringSoon = o.optBoolean("expiringSoon"),
        )
    }

    /** 建草稿，返回草稿 id；拿不到 id 就报错。 */
    suspend fun createDraft(input: DraftInput): Long = withContext(Dispatchers.IO) {
        // The body comes from draftJson, so the same defaults and normalisation apply to create
        // and update.
        val body = draftJson(input).toString()
        val obj = request("POST", "/gathering/draft", body)
        val id = obj.optLong("id")
        // Even if the draft exists server-side, a missing or zero id is treated as a failure so
        // callers never receive an id of 0.
        if (id <= 0) throw ApiException("草稿建好了但没拿到 id，请到「我发起的局」里找")
        id
    }

    /** 改草稿 */
    suspend fun updateDraft(id: Long, input: DraftInput) = withContext(Dispatchers.IO) {
        request("PUT", "/gathering/draft/$id", draftJson(input).toString())
        Unit
    }

    // —— 局的状态流转 ——

    /** 上架 */
    suspend fun publishGathering(id: Long) = withContext(Dispatchers.IO) {
        request("POST", "/gathering/publish/$id", body = "{}"); Unit
    }

    /** 取消报名 */
    suspend fun cancelRegistration(id: Long) = withContext(Dispatchers.IO) {
        request("POST", "/gathering/$id/cancel-registration", body = "{}"); Unit
    }

    /** 组织者开局 */
    suspend fun startGathering(id: Long) = withContext(Dispatchers.IO) {
        request("POST", "/gathering/start/$id", body = "{}"); Unit
    }

    /** 组织者结局 */
    suspend fun completeGathering(id: Long) = withContext(Dispatchers.IO) {
        request("POST", "/gathering/complete/$id", body = "{}"); Unit
    }

    /** 组织者取消 */
    suspend fun cancelGathering(id: Long) = withContext(Dispatchers.IO) {
        request("POST", "/gathering/cancel/$id", body = "{}"); Unit
    }

    /**
     * Defaults: a blank category becomes MEAL and a non-positive maxParticipants becomes 4.
     * startTime joins the trimmed date and the normalised clock with seconds fixed at 00, for
     * example time "9:5" gives "<date> 09:05:00". location and description are omitted when blank.
     */
    private fun draftJson(input: DraftInput) = JSONObject()
        .put("title", input.title.trim())
        .put("city", input.city.trim())
        .put("category", input.category.ifBlank { "MEAL" })
        .put("startTime", "${input.date.trim()} ${normalizeClock(input.time)}:00")
        .put("maxParticipants", if (input.maxParticipants > 0) input.maxParticipants else 4)
        .apply {
            if (input.location.isNotBlank()) put("location", input.location.trim())
            if (input.description.isNotBlank()) put("description", input.description.trim())
        }

    /**
     * Only the first two colon-separated parts are read, so "19:30:00" gives "19:30".
     */
    private fun normalizeClock(raw: String): String {
        val parts = raw.trim().split(":")
        // A blank or non-numeric hour falls back to 19:00. For example, "" and "abc" both give
        // "19:00".
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return "19:00"
        // A missing or non-numeric minute becomes 0, so "7" gives "07:00".
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // Out-of-range values are clamped rather than rejected. For example, "25:70" gives "23:59"
        // and "-3:10" gives "00:10".
        return "%02d:%02d".format(h.coerceIn(0, 23), m.coerceIn(0, 59))
    }

    /**
     * A null array gives an empty list, and blank entries are removed.
     */
    private fun strList(arr: JSONArray?): List<String> =
        arr?.let { (0 until it.length()).map { i -> it.optString(i) }.filter { s -> s.isNotBlank() } }.orEmpty()

    /**
     * data is a bare array. A blank nickname falls back to the default traveller label, and
     * entries are not filtered by id.
     */
    suspend fun conversations(): List<Conversation> = withContext(Dispatchers.IO) {
        requestArray("GET", "/chat/conversations").let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { Conversation(str(it,"id"), it.optLong("userId"), str(it,"nickname").orEmpty().ifBlank { "旅人" }, str(it,"avatar"), str(it,"lastMessage"), str(it,"sendTime"), it.optInt("unreadCount")) }
            }
        }
    }

    /**
     * A blank group title falls back to the default group label.
     */
    suspend fun myGroups(): List<GroupChat> = withContext(Dispatchers.IO) {
        requestArray("GET", "/chat/groups").let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { GroupChat(it.optLong("id"), str(it,"title").orEmpty().ifBlank { "局群" }, str(it,"subjectType"), it.optLong("subjectId"), it.optInt("memberCount"), str(it,"lastMessage"), str(it,"lastSendTime"), it.optInt("unreadCount")) }
            }
        }
    }

    /**
     * Both unread counts default to 0 when the field is absent.
     */
    suspend fun peerUnread(): Int = withContext(Dispatchers.IO) { request("GET", "/chat/unread-count").optInt("unreadCount") }
    suspend fun groupUnread(): Int = withContext(Dispatchers.IO) { request("GET", "/chat/groups/unread-count").optInt("unreadCount") }

    suspend fun peerHistory(peerId: Long, page: Int = 1, size: Int = 30): List<ChatLine> = withContext(Dispatchers.IO) {
        // The page is reversed from the order the server returned it. An absent list gives an
        // empty result through lines().
        request("GET", "/chat/history?peerId=$peerId&page=$page&size=$size").optJSONArray("list").lines().reversed()
    }

    /**
     * Paged by message id rather than page number. beforeId defaults to 0, and the server's order
     * is kept without reversing.
     */
    suspend fun groupMessages(groupId: Long, beforeId: Long = 0, size: Int = 30): List<ChatLine> = withContext(Dispatchers.IO) {
        request("GET", "/chat/group/$groupId/messages?beforeId=$beforeId&size=$size").optJSONArray("list").lines()
    }

    /** 群成员昵称映射，给群消息标注“谁说的” */
    suspend fun groupMembers(groupId: Long): Map<Long, String> = withContext(Dispatchers.IO) {
        // Members with a non-positive userId are dropped. If a userId repeats, toMap keeps the
        // last nickname.
        val arr = request("GET", "/chat/group/$groupId").optJSONArray("members") ?: JSONArray()
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { it.optLong("userId") to (str(it, "nickname").orEmpty().ifBlank { "成员${it.optLong("userId")}" }) }
        }.filter { it.first > 0 }.toMap()
    }

    // 发送走 HTTP
    suspend fun sendToPeer(toUserId: Long, content: String) = withContext(Dispatchers.IO) {
        // Messages are sent as a protected POST; the reply body is ignored.
        val body = JSONObject().put("toUserId", toUserId).put("content", content).toString()
        request("POST", "/chat/send", body); Unit
    }

    suspend fun sendToGroup(groupId: Long, content: String) = withContext(Dispatchers.IO) {
        request("POST", "/chat/group/$groupId/send", JSONObject().put("content", content).toString()); Unit
    }

    suspend fun readPeer(peerId: Long) = withContext(Dispatchers.IO) {
        request("POST", "/chat/read", JSONObject().put("peerId", peerId).toString()); Unit
    }

    suspend fun readGroup(groupId: Long) = withContext(Dispatchers.IO) { request("POST", "/chat/group/$groupId/read", "{}"); Unit }

    /**
     * Extension on a nullable array: null gives an empty list, non-object entries are skipped, ids
     * that are not positive are filtered out, and a blank type defaults to "text".
     */
    private fun JSONArray?.lines(): List<ChatLine> = this?.let { arr ->
        (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { o ->
            ChatLine(o.optLong("id"), o.optLong("fromUserId"), str(o, "content"), str(o, "sendTime"), str(o, "type").orEmpty().ifBlank { "text" })
        } }
    }.orEmpty().filter { it.id > 0 }

    // —— 解析 ——
    internal fun meProfile(o: JSONObject) = MeProfile(o.optLong("id"), str(o, "mobile"), str(o, "nickname"), str(o, "avatar"), o.optInt("gender"), str(o, "bio"))

    /**
     * Missing numbers become 0 and a blank title is replaced by the default label, so list screens
     * always have something to show.
     */
    private fun gathering(o: JSONObject) = Gathering(
        o.optLong("id"), str(o, "title").orEmpty().ifBlank { "未命名" }, str(o, "city"), str(o, "category"),
        str(o, "location"), str(o, "startTime"), o.optInt("joinedCount"), o.optInt("maxParticipants"),
        str(o, "status"), str(o, "description"), str(o, "organizerNickname"), o.optLong("hostUserId")
    )

    /**
     * Reads the server's field names likes, comments and isLiked into the counts and liked flag.
     */
    private fun post(o: JSONObject): Post {
        // images 是一段 JSON 数组文本，解析失败按无图处理
        val imagesJson = str(o, "images")
        // A missing or malformed images value makes the parse throw, and runCatching turns that
        // into an empty list rather than failing the whole post.
        val images = runCatching {
            JSONArray(imagesJson)
                .let { a -> (0 until a.length()).map { a.optString(it) }.filter { s -> s.isNotBlank() } }
        }.getOrElse { emptyList() }
        return Post(
            id = o.optLong("id"), content = str(o, "content"),
            authorUserId = o.optLong("userId"),
            authorNickname = str(o, "authorNickname").orEmpty().ifBlank { "旅人" },
            authorAvatar = str(o, "authorAvatar"),
            images = images, likes = o.optInt("likes"), comments = o.optInt("comments"),
            isLiked = o.optBoolean("isLiked"), createTime = str(o, "createTime"), location = str(o, "location")
        )
    }

    // —— 底层（所有受保护接口统一经过续命治理）——
    /** 取通用 envelope 的 `data` 对象（多数接口返回对象）。 */
    internal suspend fun request(method: String, path: String, body: String? = null, auth: Boolean = true): JSONObject =
        envelope(method, path, body, auth).optJSONObject("data") ?: JSONObject()

    /** 有的接口直接返回数组 */
    private suspend fun requestArray(method: String, path: String, body: String? = null, auth: Boolean = true): JSONArray =
        envelope(method, path, body, auth).optJSONArray("data") ?: JSONArray()

    /**
     * Every protected and public call passes through here. The public ones return right after the
     * first send, without renewal or success bookkeeping.
     */
    private suspend fun envelope(method: String, path: String, body: String?, auth: Boolean = true): JSONObject {
        // The token actually sent is remembered so that refreshIfNeeded receives exactly the value
        // that was rejected.
        val used = session.token
        val first = send(method, path, body, auth, used)
        // With auth=false a 401 is not renewed; finish turns it into SessionExpired.
        if (!auth) return finish(first)
        // Any reply that is not a 401 counts as a success for AuthRefresher, even if finish then
        // throws for a 500 or a nonzero code.
        if (!isAuthFailure(first)) {
            AuthRefresher.of(session).noteSuccess()
            return finish(first)
        }
        // The lambda rebuilds the same request with whichever token the refresher left in Session.
        val second = renewThenReplay(used) { token -> send(method, path, body, auth, token) }
        // The same check as before, applied to the replay. There is no second renewal, so at most
        // two sends happen per call.
        if (isAuthFailure(second)) {
            // 续命后重放仍 401：记通道 B 失败，按会话过期处理
            AuthRefresher.of(session).noteChannelBFailure()
            throw SessionExpired()
        }
        AuthRefresher.of(session).noteSuccess()
        return finish(second)
    }

    /**
     * 续命，成功后用新令牌把本次请求重放一次。
     *
     * • OK——对 [attempt] 恰好一次重放，结果原样返回。
     * • INVALID——翻成 [SessionExpired]。
     * • DISABLED / FAILED——抛 [ApiException]，不重放。
     */
    private suspend fun renewThenReplay(tokenUsed: String, attempt: (String) -> Raw): Raw {
        // Exactly one renewal decision per rejected request. Every outcome other than OK throws
        // without sending again.
        return when (AuthRefresher.of(session).refreshIfNeeded(tokenUsed)) {
            // Reads session.token after the refresh so that the replay carries the newly stored
            // token, not tokenUsed.
            RefreshResult.OK -> attempt(session.token)
            // refreshToken 本身过期/被踢
            RefreshResult.INVALID -> throw SessionExpired()
            RefreshResult.DISABLED -> throw ApiException("账号已被禁用，请联系客服")
            // 通道 B 冷却中则提示重新登录，否则按瞬时失败处理
            RefreshResult.FAILED -> if (
                AuthRefresher.of(session).isChannelBCoolingDown()
            ) {
                // Chosen when isChannelBCoolingDown reports true, so the user is told to log in
                // again instead of retrying.
                throw ApiException("登录已过期 · 重新登录后可正常使用")
            } else {
                // A transient failure: the session is kept and the user is told to retry later.
                throw ApiException("网络不通或服务暂时不可用，请稍后重试")
            }
        }
    }

    /**
     * True for an HTTP 401, or for any status whose JSON body has code 401. For example, HTTP 200
     * with {"code":401} counts as an auth failure.
     */
    private fun isAuthFailure(raw: Raw): Boolean =
        raw.code == HttpURLConnection.HTTP_UNAUTHORIZED || bizCode(raw.text) == 401

    /** 解析业务 code（空文本、网页或非 json 返回 0）。 */
    private fun bizCode(text: String): Int {
        // Blank text and text starting with "<", treated as HTML, give 0 without attempting a
        // parse.
        if (text.isBlank() || text.startsWith("<")) return 0
        // Unparseable text, or a body without a code field, also gives 0.
        return runCatching { JSONObject(text).optInt("code", 0) }.getOrDefault(0)
    }

    /**
     * The single place where a JSON request goes out. It returns the raw status and text and
     * leaves all interpretation to the callers.
     */
    private fun send(method: String, path: String, body: String?, auth: Boolean, token: String): Raw {
        // When DebugOnly.failAuth matches the path, a 401 with empty text is returned and nothing
        // is sent.
        if (DebugOnly.failAuth(path)) return Raw(HttpURLConnection.HTTP_UNAUTHORIZED, "")
        return read(open(method, path, body, auth, token))
    }

    private fun open(method: String, path: String, body: String?, auth: Boolean, token: String): HttpURLConnection {
        // The URL is plain concatenation of base and path, so query strings built by the callers
        // are used verbatim.
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            instanceFollowRedirects = false // 重定向由 finish() 报错，不跟随
            // The Authorization header is sent only for auth requests with a non-blank token;
            // otherwise the request goes out without it.
            if (auth && token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
        }
        // Bodies are written only when present, so GET and DELETE calls without a body never open
        // the output stream.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        return conn
    }

    /**
     * 读原始应答（不解 envelope、不判鉴权）。
     */
    private fun read(conn: HttpURLConnection): Raw {
        // responseCode performs the exchange and blocks until the status line arrives. The success
        // and error streams are then chosen by status.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream 可能为 null
        val text = stream?.use { it.bufferedReader(Charsets.UTF_8).readText() }.orEmpty()
        // A missing error stream yields empty text, which bizCode and errMsg both treat as no
        // information.
        return Raw(code, text)
    }

    /**
     * 业务 envelope 统一取回入口（成功才返回，否则抛 ApiException）。
     * 401 → [SessionExpired]。
     */
    private fun finish(raw: Raw): JSONObject {
        // Checked first, so a 401 always becomes SessionExpired regardless of its body.
        if (raw.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // 受保护请求的 401 本应在 envelope 里被续命处理，走到这里说明续命被绕过，记一条日志
            authLog("!! 受保护请求的 401 走到了 finish()：守卫被绕过（这是一条缺陷指纹）")
            throw SessionExpired()
        }
        // 3xx replies are reported directly because open disables following redirects.
        if (raw.code in 300..399) {
            throw ApiException("接口被重定向（${raw.code}），域名或路径不对")
        }
        // Other non-2xx replies use the body's msg or message when it is JSON. For example, a 500
        // with {"msg":"x"} gives "x", and a 404 HTML page gives the generic "服务返回 404".
        if (raw.code !in 200..299) {
            val msg = errMsg(raw.text).ifBlank { "服务返回 ${raw.code}" }
            throw ApiException(msg)
        }
        // 拿到的是 html 而不是 json
        if (raw.text.startsWith("<")) throw ApiException("接口返回的是网页而不是数据")

        // Guards 2xx bodies that are not JSON, for example plain text or an empty reply.
        val root = runCatching { JSONObject(raw.text) }
            .getOrElse { throw ApiException("响应不是 JSON") }
        // A missing code is read as 0, i.e. success.
        val code = root.optInt("code", 0)
        if (code != 0) {
            // Prefers msg, then message, then a generic text carrying the code. For example,
            // {"code":1001} with neither field gives "操作失败（1001）".
            val msg = root.optString("msg").ifBlank { root.optString("message") }
                .ifBlank { "操作失败（$code）" }
            throw ApiException(msg)
        }
        return root
    }

    /**
     * Returns an empty string when there is nothing usable, so callers can chain ifBlank to supply
     * a fallback.
     */
    private fun errMsg(text: String): String {
        if (text.isBlank() || text.startsWith("<")) return ""
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return ""
        return o.optString("msg").ifBlank { o.optString("message") }
    }

    /**
     * Standard form encoding in UTF-8; for example a space becomes "+" and non-ASCII characters
     * become %XX bytes.
     */
    fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    /**
     * The unparsed HTTP result: status code plus body text, which is empty when the reply had no
     * readable stream.
     */
    internal data class Raw(val code: Int, val text: String)
}
