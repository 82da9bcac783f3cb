package com.telravel.app

import androidx.test.core.app.ApplicationProvider
import com.telravel.app.data.Session
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Test helper: starts stubs/backend.py once per test JVM, points the app at it through the
 * DebugOnly settings (telravel.apiBase / telravel.updateSite), and talks to it directly to set up
 * another user's data or move its clock.
 */
object StandIn {
    val root: String by lazy {
        System.getProperty("telravel.updateSite") ?: start()
    }

    private fun start(): String {
        val dir = System.getProperty("stubs.dir") ?: "stubs"
        val process = ProcessBuilder("python3", "$dir/backend.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val port = process.inputStream.bufferedReader().readLine().removePrefix("LISTENING ").trim()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val root = "http://127.0.0.1:$port"
        System.setProperty("telravel.apiBase", "$root/app-api/app")
        System.setProperty("telravel.updateSite", root)
        return root
    }

    /** Start of a test: Compose's main dispatcher on this test's looper, then [resetData]. */
    fun reset() {
        resetComposeMainDispatcher()
        resetData()
    }

    /** Fresh stand-in state and a logged-out app, also in the middle of a test. */
    fun resetData() {
        call("POST", "$root/__stub/reset", "{}")
        Session(ApplicationProvider.getApplicationContext()).clear()
    }

    fun advanceClock(seconds: Long) {
        call("POST", "$root/__stub/clock", JSONObject().put("advanceSeconds", seconds).toString())
    }

    /** Sets the release the update site offers (/__stub/release); returns its manifest entry. */
    fun release(body: JSONObject): JSONObject =
        JSONObject(call("POST", "$root/__stub/release", body.toString())).getJSONObject("data")

    /** Runs [block] with the app's API address on a path the stand-in doesn't serve (every call gets a 404). */
    fun <T> apiDown(block: () -> T): T {
        val down = "$root/down" // starts the stand-in first, which sets the property
        val base = System.getProperty("telravel.apiBase")
        System.setProperty("telravel.apiBase", down)
        try { return block() } finally { System.setProperty("telravel.apiBase", base) }
    }

    data class User(val id: Long, val token: String, val refreshToken: String, val nickname: String, val mobile: String)

    fun register(mobile: String, password: String = "password123"): User {
        val d = api("POST", "/auth/register", null, JSONObject().put("mobile", mobile).put("password", password))
        val u = d.getJSONObject("user")
        return User(u.getLong("id"), d.getString("token"), d.getString("refreshToken"), u.getString("nickname"), mobile)
    }

    /** Registers [mobile] and stores its tokens in the app's Session, as a finished login does. */
    fun loginApp(mobile: String): User = register(mobile).also {
        Session(ApplicationProvider.getApplicationContext()).save(it.token, it.nickname, it.mobile, it.id, "", it.refreshToken)
    }

    /** One API call as [user]; returns the envelope's data (objects only) and fails on a non-zero code. */
    fun api(method: String, path: String, user: User?, body: JSONObject? = null): JSONObject {
        val env = JSONObject(call(method, "$root/app-api/app$path", body?.toString(), user?.token))
        check(env.optInt("code") == 0) { "$path: ${env.optString("msg")}" }
        return env.optJSONObject("data") ?: JSONObject()
    }

    /** Like [api], for endpoints whose data is an array (e.g. /location/nearby-users). */
    fun apiArray(method: String, path: String, user: User?, body: JSONObject? = null): org.json.JSONArray {
        val env = JSONObject(call(method, "$root/app-api/app$path", body?.toString(), user?.token))
        check(env.optInt("code") == 0) { "$path: ${env.optString("msg")}" }
        return env.optJSONArray("data") ?: org.json.JSONArray()
    }

    /** A published gathering hosted by [host], starting [daysAhead] days from now. */
    fun publishGathering(host: User, title: String, city: String = "上海", max: Int = 4, daysAhead: Int = 3): Long {
        val start = java.time.LocalDate.now().plusDays(daysAhead.toLong()).toString() + " 19:00:00"
        val draft = JSONObject().put("title", title).put("city", city).put("category", "MEAL").put("location", "人民广场")
            .put("startTime", start).put("maxParticipants", max)
        val id = api("POST", "/gathering/draft", host, draft).getLong("id")
        api("POST", "/gathering/publish/$id", host, JSONObject())
        return id
    }

    /** A post by [author] with [images] (URLs); returns its id. */
    fun publishPost(author: User, content: String, images: List<String> = emptyList()): Long =
        api("POST", "/post/create", author, JSONObject().put("content", content).put("images", org.json.JSONArray(images).toString())).getLong("id")

    private fun call(method: String, url: String, body: String?, token: String? = null): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }
}
