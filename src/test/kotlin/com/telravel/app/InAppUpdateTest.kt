/*
 * Drives the in-app update flow end to end under Robolectric and Compose: each test publishes an
 * offer through StandIn.release, launches MainActivity against the update site named by the
 * telravel.updateSite system property, taps through the banner and dialog, and then checks the
 * intent Robolectric recorded and the file left on disk. The apk, part and half properties derive
 * the expected file paths and midpoint from the current offer, so they can only be read after
 * setUp has assigned offer. SiteRelay sits between the app and StandIn.root to record Range
 * headers and to hold, cut or fail APK responses on a scripted plan. withSite sets the property
 * around a block and always resets it to StandIn.root afterwards.
 */
package com.telravel.app

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.telravel.app.data.ApkInstaller
import com.telravel.app.data.VersionChecker
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The in-app update: banner, dialog, download with SHA-256 check, FileProvider install. */
@RunWith(AndroidJUnit4::class)
class InAppUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var offer: JSONObject
    /**
     * Where the finished APK is expected: the apk folder in the app's external files dir, named
     * after the last path segment of the offer's url, so a url ending in /a.apk gives apk/a.apk.
     */
    private val apk get() = File(app.getExternalFilesDir(null), "apk/" + offer.getString("url").substringAfterLast('/'))
    /**
     * The in-progress download sits beside the APK with a .part suffix; it must be gone after an
     * install and kept after a pause or failure.
     */
    private val part get() = File(apk.path + ".part")
    /**
     * Half the advertised size, integer-divided. SiteRelay sends body.size / 2 bytes before
     * dropping, so this equals both the part length and the Range start the tests expect when the
     * served body is sizeBytes long.
     */
    private val half get() = offer.getLong("sizeBytes") / 2

    @Before
    fun setUp() {
        StandIn.reset()
        // Turned off before every test because the shadow's flag outlives a single test;
        // allowInstalls turns it back on only where a test needs it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false) // a static in the shadow
        forgetFileProviderRoots()
        // The tests read url, sizeBytes and sha256 from the returned JSON instead of hard-coding
        // them.
        offer = StandIn.release(JSONObject().put("versionCode", 30).put("versionName", "1.17.0"))
    }

    @Test
    fun downloadsChecksAndInstallsThroughTheFileProvider() {
        // Granted before launch, so the finished download goes straight to the installer instead
        // of the permission prompt.
        allowInstalls()
        launch {
            openFromBannerAndDownload()
            compose.waitForText("安装器已打开")
            assertInstalled()
            // assertInstalled has already consumed the first install intent, so this checks that
            // reopening starts a second one for the same file.
            compose.onNodeWithText("重新打开安装器").performClick()
            assertEquals(apk.name, shadowOf(app).nextStartedActivity.data!!.lastPathSegment)
            compose.onNodeWithText("完成").performClick()
            compose.waitForNoText("安装器已打开")
        }
    }

    @Test
    fun withoutTheInstallPermissionSendsToItsSettingFirst() {
        launch { scenario ->
            openFromBannerAndDownload()
            compose.waitForText("需要允许安装")
            compose.onNodeWithText("去允许安装").performClick()
            val settings = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
            assertEquals("package:com.telravel.app", settings.dataString)
            // Only the settings screen was started; the installer must not have been launched
            // while the permission was off.
            assertNull(shadowOf(app).nextStartedActivity)
            // The user turns the switch on and comes back: the install continues by itself.
            allowInstalls()
            // Dropping to STARTED and back to RESUMED stands in for returning from the settings
            // screen, which is what makes the dialog recheck the permission.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("安装器已打开")
            assertInstalled()
        }
    }

    @Test
    fun pauseKeepsThePartAndResumeContinuesItWithARange() {
        allowInstalls()
        SiteRelay().use { relay ->
            relay.apkPlan += "hold"
            launch(relay.root) {
                openFromBannerAndDownload()
                compose.waitForText("正在下载安装包")
                compose.waitUntil(15_000) { part.length() == half }
                compose.onNodeWithText("暂停下载").performClick()
                // The latch is released only after pausing, so the relay drops its connection once
                // the download has already been paused.
                relay.letGo.countDown()
                // Closed and opened again, the dialog finds the part left behind.
                compose.onNodeWithText("稍后再说").performClick()
                compose.onNodeWithText("发现新版本 1.17.0 · 点此更新").performClick()
                compose.waitForText("上次已下载", substring = true)
                compose.onNodeWithText("继续下载（已下", substring = true).performClick()
                compose.waitForText("安装器已打开")
                // Two APK requests: the first without a Range header, recorded as "", and the
                // resume starting at byte half, such as bytes=500- for a 1000-byte file.
                assertEquals(listOf("", "bytes=$half-"), relay.ranges)
                assertInstalled()
            }
        }
    }

    @Test
    fun aDroppedDownloadRetriesOnceThenOffersToContinueOrStartOver() {
        allowInstalls()
        SiteRelay().use { relay ->
            relay.apkPlan += listOf("cut", "fail")
            launch(relay.root) {
                openFromBannerAndDownload()
                compose.waitForText("下载失败（HTTP 503）")
                assertEquals(listOf("", "bytes=$half-"), relay.ranges)
                // The bytes received before the cut survive the failed retry.
                assertEquals(half, part.length())
                compose.onNodeWithText("继续下载（已下", substring = true).assertExists()
                compose.onNodeWithText("重新下载").performClick()
                // 重新下载 discards the part and returns the dialog to its first state, showing the
                // full size again.
                compose.waitForText("立即更新（1 MB）")
                assertFalse(part.exists())
                assertNull(shadowOf(app).nextStartedActivity)
            }
        }
    }

    @Test
    fun aPartWithWrongBytesIsRefusedAndDeleted() {
        allowInstalls()
        part.parentFile!!.mkdirs()
        // A half-length part filled with 'x' lets the resume complete the length, but the SHA-256
        // of the whole file will not match the offer.
        part.writeBytes(ByteArray(half.toInt()) { 'x'.code.toByte() })
        launch {
            compose.waitForText("发现新版本 1.17.0 · 点此更新")
            compose.onNodeWithText("发现新版本 1.17.0 · 点此更新").performClick()
            // No download happened yet, so the dialog offers to continue only because of the part
            // seeded above.
            compose.onNodeWithText("继续下载（已下", substring = true).performClick()
            compose.waitForText("安装包校验不通过，已删除（请稍后重试或到官网下载）")
            assertFalse(part.exists())
            assertFalse(apk.exists())
            assertNull(shadowOf(app).nextStartedActivity)
            // Once the bad part has been deleted, the dialog offers 继续下载 again.
            compose.onNodeWithText("继续下载").assertExists()
        }
    }

    @Test
    fun aForcedUpdateOpensAtStartAndStaysUntilItIsStuck() {
        // The offer carries minSupportedCode 30, which is what puts the dialog into its forced
        // form in this test.
        offer = StandIn.release(JSONObject().put("versionCode", 31).put("versionName", "2.0.0").put("minSupportedCode", 30))
        launch {
            compose.waitForText("需要更新后才能继续")
            compose.onNodeWithText("必须更新").assertExists()
            compose.onNodeWithContentDescription("关闭").assertDoesNotExist()
            compose.onNodeWithText("稍后再说").assertDoesNotExist()
            (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
            compose.waitForIdle()
            compose.onNodeWithText("需要更新后才能继续").assertExists()
            // Without the install permission it is stuck, and then it may be left.
            compose.onNodeWithText("立即更新（1 MB）").performClick()
            compose.waitForText("需要允许安装")
            compose.onNodeWithText("先退出").performClick()
            // After leaving the stuck dialog, the app falls back to the ordinary banner for 2.0.0.
            compose.waitForText("发现新版本 2.0.0 · 点此更新")
            compose.onNodeWithText("需要更新后才能继续").assertDoesNotExist()
        }
    }

    @Test
    fun noBannerWhenUpToDateOrWhenTheSiteIsUnreachable() {
        StandIn.loginApp("13800000001")
        // An offer with none set is the up-to-date case.
        StandIn.release(JSONObject().put("none", true))
        launch { assertNoBannerOnceChecked() }
        StandIn.release(JSONObject().put("versionCode", 30))
        // Binds a free port and closes it at once, leaving a local address where nothing listens,
        // so the check cannot connect.
        val closed = ServerSocket(0).use { it.localPort }
        launch("http://127.0.0.1:$closed") { assertNoBannerOnceChecked() }
    }

    @Test
    fun versionCheckReadsForceMakesTheUrlAbsoluteAndFallsBackToTheSecondManifest() {
        StandIn.release(JSONObject().put("versionCode", 31).put("force", true))
        // Calls tryOne on the primary manifest directly with 29 as the installed code; force=true
        // in the offer must reach remote.force.
        val forced = VersionChecker.tryOne("${StandIn.root}/android/versions.json", 29) as VersionChecker.CheckResult.Has
        assertTrue(forced.remote.force)
        val entry = StandIn.release(JSONObject().put("versionCode", 31).put("minSupportedCode", 29))
        SiteRelay().use { relay ->
            relay.failManifest = true
            val result = withSite(relay.root) { runBlocking { VersionChecker.check(app) } } as VersionChecker.CheckResult.Has
            assertFalse(result.remote.force)
            assertEquals(relay.root + entry.getString("url"), result.remote.url)
            assertEquals(entry.getString("sha256"), result.remote.sha256)
        }
        // Once the listed build is the one installed, it is no longer offered.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 31
        assertEquals(VersionChecker.CheckResult.UpToDate, runBlocking { VersionChecker.check(app) })
    }

    @Test
    fun progressGivesPercentAndEta() {
        val mb = 1_048_576L
        // The third argument acts as bytes per second. 3 of 12 MB gives 25 percent.
        assertEquals(25, ApkInstaller.Progress(3 * mb, 12 * mb, 0).percent)
        // A total of 0 means the size is unknown, reported as -1.
        assertEquals(-1, ApkInstaller.Progress(3 * mb, 0, mb).percent)
        // 9 MB remaining at 1 MB per second gives 9 seconds.
        assertEquals(9, ApkInstaller.Progress(3 * mb, 12 * mb, mb).etaSeconds)
        // With no speed, the ETA is -1.
        assertEquals(-1, ApkInstaller.Progress(3 * mb, 12 * mb, 0).etaSeconds)
        // With nothing left to download, the ETA is also -1.
        assertEquals(-1, ApkInstaller.Progress(12 * mb, 12 * mb, mb).etaSeconds)
        // 12 MB at 1 byte per second would be about 12.6 million seconds; the ETA is capped at
        // 3600.
        assertEquals(3600, ApkInstaller.Progress(0, 12 * mb, 1).etaSeconds)
    }

    private fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    private fun <T> withSite(site: String, block: () -> T): T {
        // The property is reset to StandIn.root, not to its previous value, so nested calls do not
        // restore an outer site.
        System.setProperty("telravel.updateSite", site)
        try {
            return block()
        } finally {
            System.setProperty("telravel.updateSite", StandIn.root)
        }
    }

    /**
     * The site property is set only while the scenario is open; use closes the activity when block
     * returns.
     */
    private fun launch(site: String = StandIn.root, block: (ActivityScenario<MainActivity>) -> Unit) =
        withSite(site) { ActivityScenario.launch(MainActivity::class.java).use(block) }

    private fun openFromBannerAndDownload() {
        compose.waitForText("发现新版本 1.17.0 · 点此更新")
        compose.onNodeWithText("发现新版本 1.17.0 · 点此更新").performClick()
        compose.onNodeWithText("立即更新（1 MB）").performClick()
    }

    /** The check has finished once the Me tab no longer says it is checking. */
    private fun assertNoBannerOnceChecked() {
        compose.waitForText("我的")
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("检查更新")
        compose.waitForNoText("检查中…")
        compose.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
    }

    /**
     * Consumes the next started activity, so it must be the install intent. It then checks that
     * the file on disk hashes to the offer's sha256 and that no part remains.
     */
    private fun assertInstalled() {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.telravel.app.fileprovider", intent.data!!.authority)
        assertEquals(apk.name, intent.data!!.lastPathSegment)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Lowercase hex of the SHA-256 digest, two digits per byte, in the same form as the
        // offer's sha256 field.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(offer.getString("sha256"), sha)
        assertFalse(part.exists())
    }
}

/**
 * A relay in front of the stand-in's update site for what the stand-in cannot do itself: it records
 * the Range header of each APK request ("" for none), can fail the first manifest, and plays
 * [apkPlan] on the next APK responses ("hold": half the body, wait for [letGo], drop the
 * connection; "cut": half, then drop; "fail": HTTP 503). Everything else passes through.
 */
private class SiteRelay : AutoCloseable {
    /**
     * Written from the server's pool threads and read by the test thread, hence a concurrent list.
     */
    val ranges = CopyOnWriteArrayList<String>()
    /**
     * One step is consumed per APK request; when the queue is empty, APK requests pass through
     * unchanged.
     */
    val apkPlan = ConcurrentLinkedQueue<String>()
    /**
     * Single-use latch: one countDown releases any held handler, and close counts it down again so
     * shutdown never waits on a hold.
     */
    val letGo = CountDownLatch(1)
    @Volatile var failManifest = false
    /**
     * A cached pool lets a held APK request block its own thread while manifest and retry requests
     * are still served.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * Port 0 makes the system pick a free port, which root then reads from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = pool
        // The exchange is closed in finally even when relay throws, which is how a cut or held
        // response ends up as a dropped connection.
        createContext("/") { ex -> try { relay(ex) } finally { ex.close() } }
        start()
    }
    val root = "http://127.0.0.1:${server.address.port}"

    private fun relay(ex: HttpExchange) {
        val path = ex.requestURI.toString()
        val apk = path.endsWith(".apk")
        if (apk) ranges += ex.requestHeaders.getFirst("Range").orEmpty()
        // Steps are polled only for APK requests, so manifest fetches never use up the plan.
        val step = if (apk) apkPlan.poll() else null
        // A length of -1 sends 503 with no body.
        if (step == "fail" || (failManifest && path == "/android/versions.json")) return ex.sendResponseHeaders(503, -1)
        val conn = URL(StandIn.root + path).openConnection() as HttpURLConnection
        ex.requestHeaders.getFirst("Range")?.let { conn.setRequestProperty("Range", it) }
        val code = conn.responseCode
        // For status 400 and above the body comes from the error stream; a missing stream becomes
        // an empty body.
        val body = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        // Content-Range is copied so that a 206 answer to a resume still tells the client where
        // the bytes start.
        conn.getHeaderField("Content-Range")?.let { ex.responseHeaders.add("Content-Range", it) }
        ex.responseHeaders.add("Content-Type", conn.contentType ?: "application/octet-stream")
        // A fixed length is declared, so sending only half of it later leaves the response visibly
        // truncated.
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (step == null) return ex.responseBody.write(body)
        // Half the body is flushed so the client has really received those bytes before the
        // connection drops.
        ex.responseBody.write(body, 0, body.size / 2)
        ex.responseBody.flush()
        // A hold waits at most 30 seconds, so a test that never releases it cannot hang the server
        // thread for good.
        if (step == "hold") letGo.await(30, TimeUnit.SECONDS)
        throw IOException("dropped") // the server closes the connection mid-body
    }

    /**
     * Counting down first lets a held handler return before the server stops; shutdownNow then
     * interrupts anything still running.
     */
    override fun close() {
        letGo.countDown()
        server.stop(0)
        pool.shutdownNow()
    }
}
