/*
 * Downloads an update APK into an app-specific "apk" directory, checks it against an expected
 * SHA-256 hex digest and hands it to the system installer through a FileProvider URI. download
 * drives the flow. It reuses an already-verified target file; otherwise it runs up to two transfer
 * rounds that write to a sibling ".part" file, hashes the result and renames it onto the target
 * only when the hashes match. transfer resumes from the part file's length with a Range header and
 * reports Progress snapshots through the caller's callback. partFile, discardPart and clearOld let
 * callers inspect or remove leftovers, and canInstall and openInstallSettings are checked before
 * install.
 */
package com.telravel.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 应用内更新的技术核心：下载 APK → 校验防篡改 → FileProvider 安装。
 */
object ApkInstaller {

    /**
     * 内部存储（外部应用私有目录，无需额外存储权限）。URL 定名：升级到新版后自然触发重下（保证版本正确），
     * 同版本内重试/断点续传时复用。目录固定便于后续启动清理旧安装包。
     */
    private fun targetFile(context: Context, url: String): File {
        val dir = File(context.getExternalFilesDir(null), "apk").apply { mkdirs() }
        // The name is the URL's last path segment, so URLs ending in the same segment share one
        // file. A URL ending in '/' gives a blank segment and falls back to the fixed name.
        val name = url.substringAfterLast('/').ifBlank { "telravel-update.apk" }
        return File(dir, name)
    }

    /** 未完成的断点文件（存在即视为"上次下到一半，可断点续传"）。 */
    fun partFile(context: Context, url: String): File? =
        targetFile(context, url).let { File(it.absolutePath + ".part") }.takeIf { it.exists() && it.length() > 0 }

    /** 丢弃未完成的断点文件。 */
    fun discardPart(context: Context, url: String) {
        // Any failure, including the file not existing, is swallowed, so repeated calls are
        // harmless.
        runCatching { File(targetFile(context, url).absolutePath + ".part").delete() }
    }

    /** 清理 apk 目录里的安装包与断点文件（只保留 keepUrl 对应的断点文件；keepUrl 为空则全清）。 */
    fun clearOld(context: Context, keepUrl: String? = null) {
        runCatching {
            val dir = File(context.getExternalFilesDir(null), "apk")
            // When keepUrl is null this string is never compared, because the null check
            // short-circuits first. For keepUrl ".../v2.apk" only "v2.apk.part" survives; "v2.apk"
            // itself is deleted.
            val keepPart = "${keepUrl?.let { targetFile(context, it).name }}.part"
            // listFiles gives null when the directory is missing, and then nothing is deleted.
            dir.listFiles()?.forEach { f ->
                if (keepUrl == null || f.name != keepPart) f.delete()
            }
        }
    }

    sealed interface Result {
        data class Ok(val file: File) : Result
        /** resumable=true 表示临时故障（断网/5xx），下次可直接接着下；false 为不可恢复（校验不符等）。 */
        data class Failed(val message: String, val resumable: Boolean = false) : Result
    }

    /**
     * 进度快照：速度由下载循环计算后随回调带出，UI 只管展示，不做时间换算。
     */
    data class Progress(val downloaded: Long, val total: Long, val bytesPerSecond: Long) {
        /**
         * Gives -1 when the size is unknown. For example, 3 MB of 12 MB gives 25.
         */
        val percent: Int get() = if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 100) else -1
        /** 预计剩余秒数：总大小未知、已下完或速度为 0 时给 -1。 */
        val etaSeconds: Int
            get() = if (total <= 0 || downloaded >= total || bytesPerSecond <= 0) -1
            else ((total - downloaded) / bytesPerSecond).toInt().coerceIn(0, 3600)
    }

    /**
     * 下载 APK（带**真实进度 + 速度 + 剩余时间**），协程可取消、可断点续传。
     *
     * **SHA-256 校验**通过才算成功，不符删文件。
     *
     * 最多传输两轮：可恢复的失败间隔 1 秒后再试一次；半截文件留在 `.part`，下次 Range 续传，不回退。
     */
    suspend fun download(
        context: Context,
        url: String,
        expectSha256: String,
        onProgress: (Progress) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        // Refused before any disk or network work.
        if (expectSha256.isBlank()) return@withContext Result.Failed("版本清单缺少校验值，已取消（请到官网下载）")
        val target = targetFile(context, url)
        val part = File(target.absolutePath + ".part")

        // 已下载且校验通过的同版本 APK，秒装
        if (target.exists() && target.length() > 0) {
            // A matching file returns at once. A mismatching one is deleted so that the rounds
            // below start fresh.
            if (sha256(target).equals(expectSha256, ignoreCase = true)) return@withContext Result.Ok(target)
            runCatching { target.delete() }
        }

        var lastErr = ""
        // Round 0 runs immediately and round 1 waits 1000 ms. The .part file is kept between
        // rounds, so round 1 resumes where round 0 stopped.
        repeat(2) { attempt ->
            if (attempt > 0) delay(1_000L * attempt)
            when (val r = transfer(url, part, onProgress)) {
                is Result.Ok -> {
                    // The target is removed first so the rename has a free name.
                    if (sha256(part).equals(expectSha256, ignoreCase = true)) {
                        runCatching { if (target.exists()) target.delete(); part.renameTo(target) }
                        return@withContext Result.Ok(target)
                    }
                    // After a mismatch the part is deleted so the next call starts from zero, and
                    // the failure is non-resumable.
                    runCatching { part.delete() }
                    return@withContext Result.Failed("安装包校验不通过，已删除（请稍后重试或到官网下载）")
                }
                is Result.Failed -> {
                    lastErr = r.message
                    // Non-resumable failures, such as HTTP 404, end at once without a second
                    // round.
                    if (!r.resumable) return@withContext r
                }
            }
        }
        // Reached only when both rounds failed resumably, so the caller can continue from the
        // .part file.
        Result.Failed(lastErr.ifBlank { "下载失败，请检查网络后继续" }, resumable = true)
    }

    /**
     * 真正的传输一轮（由 [download] 重试）：支持 Range 断点续传；计量 + 测速、定节奏回调进度，
     * 协程可取消。
     */
    private suspend fun transfer(url: String, part: File, onProgress: (Progress) -> Unit): Result = withContext(Dispatchers.IO) {
        val existing = if (part.exists()) part.length() else 0L
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "*/*")
            // With 5,242,880 bytes on disk this sends "bytes=5242880-", an open-ended range up to
            // the end.
            if (existing > 0) setRequestProperty("Range", "bytes=$existing-")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                // Only 5xx counts as transient. Other codes outside 2xx, such as 404 or 416, are
                // final.
                return@withContext Result.Failed("下载失败（HTTP $code）", resumable = code >= 500)
            }
            // Only a 206 with existing data appends. A 200 means the server sent the whole body.
            val resume = code == HttpURLConnection.HTTP_PARTIAL && existing > 0
            // 断点续传：206 的 Content-Length 是本次片段大小，总大小 = 已下 + 剩余
            val total = if (resume) existing + conn.contentLengthLong else conn.contentLengthLong
            var downloaded = if (resume) existing else 0L
            // The deletion pairs with opening the stream in non-append mode below, so the file
            // restarts from byte 0.
            if (!resume && part.exists()) part.delete()   // 服务器未按 Range 续传：作废断点，从头下

            conn.inputStream.use { input ->
                FileOutputStream(part, resume).use { out ->
                    val buf = ByteArray(64 * 1024)
                    // Starting at 0 makes the first chunk always emit a callback.
                    var lastEmit = 0L
                    // 测速：按 ~400ms 窗口算速度，避免读写突发导致数字乱跳
                    var winBytes = downloaded; var winStart = System.currentTimeMillis()
                    var smooth = 0L
                    while (true) {
                        // Checked before each blocking read. Cancellation throws
                        // CancellationException, which the catch below rethrows.
                        currentCoroutineContext().ensureActive()   // 协程取消时在此中止
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        val now = System.currentTimeMillis()
                        val span = now - winStart
                        if (span >= 400) {
                            // For example, 1,000,000 bytes over 500 ms gives 2,000,000 B/s. smooth
                            // keeps that value until the next window closes and stays 0 before the
                            // first 400 ms.
                            val inst = if (span > 0) (downloaded - winBytes) * 1000 / span else 0L
                            smooth = inst
                            winBytes = downloaded; winStart = now
                        }
                        // Callbacks fire at most every 1.2 s, plus whenever downloaded reaches
                        // total so the final 100% is shown. They run on the IO dispatcher's
                        // thread.
                        if (now - lastEmit >= 1200 || downloaded >= total) {
                            lastEmit = now
                            onProgress(Progress(downloaded, total, smooth))
                        }
                    }
                }
            }
            // 中途断网：read 返回 -1 装作写完 → 大小对不上，标 resumable 让下次续传
            if (total > 0 && downloaded != total) return@withContext Result.Failed(
                "下载中断（${humanBytes(downloaded)}/${humanBytes(total)}），可以继续", resumable = true,
            )
            // When the total is unknown (≤ 0), end of stream counts as complete and the caller's
            // hash check decides.
            Result.Ok(part)
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of becoming a Failed result.
            throw e
        } catch (e: Exception) {
            // Any other exception, such as a timeout or I/O error, is treated as resumable.
            Result.Failed(e.humanize("网络中断，请检查连接"), resumable = true)
        } finally {
            // Runs on every exit path, including cancellation.
            conn.disconnect()
        }
    }

    /** 是否允许安装未知来源应用（Android 8+）。低版本恒真。 */
    fun canInstall(context: Context): Boolean = runCatching {
        // If the call throws, the result is true.
        context.packageManager.canRequestPackageInstalls()
    }.getOrDefault(true)

    /** 跳到"本应用未知来源安装"开关页，便于用户一键开启。 */
    fun openInstallSettings(context: Context): Boolean = runCatching {
        // The "package:" URI targets this app's own toggle. NEW_TASK is needed because context may
        // not be an Activity.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    }.getOrDefault(false)

    /** 拉起系统安装器。返回是否成功启动。 */
    fun install(context: Context, file: File): Boolean = runCatching {
        // The authority must match a provider declared under that name whose paths cover the apk
        // directory. Otherwise the call throws and install returns false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Gives the installer temporary read access to the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        true
    }.getOrDefault(false)

    /** 字节转人类可读。 */
    fun humanBytes(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val kb = bytes / 1024.0
        // Formatting uses the default locale, so the decimal separator may be a comma. For
        // example, 3,145,728 bytes gives "3.0 MB".
        if (kb < 1024) return "%.0f KB".format(kb)
        val mb = kb / 1024.0
        if (mb < 1024) return "%.1f MB".format(mb)
        return "%.2f GB".format(mb / 1024.0)
    }

    /** 秒数 → 人话 ETA（UI 直接拼在进度旁）：「约 1 分 20 秒」/「约 n 秒」/「马上好」。 */
    fun humanEta(seconds: Int): String = when {
        // Negative input, such as Progress's unknown ETA of -1, yields an empty string.
        seconds < 0 -> ""
        seconds < 10 -> "马上好"
        seconds < 60 -> "约 $seconds 秒"
        else -> {
            val m = seconds / 60; val s = seconds % 60
            // For example, 120 gives "约 2 分钟".
            if (s == 0) "约 $m 分钟" else "约 $m 分 $s 秒"
        }
    }

    /** 流式 SHA-256（大包不占内存）。 */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf); if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Produces 64 lowercase hex characters with two digits per byte. Callers compare ignoring
        // case, so an uppercase expected digest also matches.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
