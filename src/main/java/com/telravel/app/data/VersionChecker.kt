/*
 * Checks for an app update by fetching a JSON versions manifest from a list of sources, tried in
 * order on the IO dispatcher. check() reads the installed long version code and passes each
 * manifest URL to tryOne, stopping at the first non-null result. tryOne treats a 200 response
 * containing an "app" object as decisive, compares its versionCode with the installed one and
 * builds a Remote with an absolute URL. A non-200 status, a missing node or any exception yields
 * null, so the next source is tried. When DebugOnly.updateSite is non-null, it replaces both
 * default roots.
 */
package com.telravel.app.data

import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 版本检查入口。 */
object VersionChecker {

    /** web 根（相对 url 基于它绝对化）。 */
    private val SITE get() = DebugOnly.updateSite ?: "https://www.site.example"

    /**
     * 更新源清单：按序尝试，首个能读到 app 节点的清单生效；全部读不到才判检查失败。
     */
    internal val MANIFESTS get() = listOf(
        "${DebugOnly.updateSite ?: "https://cdn.site.example"}/android/versions.json",
        "$SITE/download/versions.json",                  // web 根兜底
    )

    /**
     * Has is produced only when the remote code is strictly greater than the installed one, and
     * Failed only when every source returned null.
     */
    sealed interface CheckResult {
        /** 已是最新 */
        object UpToDate : CheckResult
        /** 有新版 */
        data class Has(val remote: Remote) : CheckResult
        /** 所有清单都读不到 */
        object Failed : CheckResult
    }

    /**
     * Fields read with optString/optInt fall back to "" or 0 when the manifest omits them.
     */
    data class Remote(
        val versionName: String,
        val versionCode: Int,
        /** 绝对地址（已补根路径） */
        val url: String,
        val notes: String,
        /** 强制更新：清单要求强制，或当前版本低于最低支持版本 */
        val force: Boolean,
        val sha256: String = "",
        val sizeMB: Int = 0,
    )

    /** 当前安装包的信息（版本号、版本名）。 */
    fun installed(context: Context): PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * Switches to IO because tryOne blocks on the network.
     */
    suspend fun check(context: Context): CheckResult = withContext(Dispatchers.IO) {
        val installedCode = PackageInfoCompat.getLongVersionCode(installed(context))
        for (manifest in MANIFESTS) {
            // return@withContext ends the whole block with the first decisive answer, even
            // UpToDate.
            tryOne(manifest, installedCode)?.let { return@withContext it }
        }
        CheckResult.Failed
    }

    /** 试一个源：读到有效 app 节点即返回（UpToDate/Has 都算命中,不再 failover）；读不到返回 null 换下一源。 */
    internal fun tryOne(manifest: String, installedCode: Long): CheckResult? = try {
        val conn = (URL(manifest).openConnection() as HttpURLConnection).apply {
            // Each source can wait up to 8 s to connect and 8 s per read before failing over.
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            if (conn.responseCode == 200) {
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Returning null here still runs the finally block, and the next source is tried.
                val app = JSONObject(body).optJSONObject("app") ?: return null
                // A missing versionCode reads as 0, which gives UpToDate rather than a failover.
                val remoteCode = app.optInt("versionCode")
                // installedCode：当前安装的版本号
                if (remoteCode <= installedCode) CheckResult.UpToDate
                else {
                    // With the default of 1, only the "force" flag decides in practice. For
                    // example, installed 5, minSupportedCode 7 and remote 9 make force true even
                    // when "force" is false.
                    val minSupported = app.optInt("minSupportedCode", 1)
                    CheckResult.Has(
                        Remote(
                            versionName = app.optString("versionName").ifBlank { "" },
                            versionCode = remoteCode,
                            url = absolute(app.optString("url")),
                            notes = app.optString("notes"),
                            force = app.optBoolean("force") || installedCode < minSupported,
                            sha256 = app.optString("sha256"),
                            sizeMB = app.optInt("sizeMB"),
                        )
                    )
                }
            } else null // 该源非 200 → 换下一源
        } finally { conn.disconnect() } // 各种出口都释放连接
    } catch (_: Throwable) { null } // 超时/错误 → 换下一源

    /**
     * Any value not starting with "http" is appended to SITE unchanged. For example,
     * "/download/a.apk" becomes SITE + "/download/a.apk", and an empty url gives SITE itself.
     */
    private fun absolute(path: String): String =
        if (path.startsWith("http")) path
        else "$SITE$path"
}
