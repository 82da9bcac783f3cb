/*
 * Checks the logged-in 我的 page in MainActivity: profile figures derived from StandIn data, the
 * avatar change through MediaStore.ACTION_PICK_IMAGES, navigation from its entries, about links
 * opened as view intents, and the manual update check. launchOnMe opens the tab and waits for 退出登录
 * before running the block, so every test starts from a signed-in page. NATIVE graphics mode makes
 * Bitmap encoding and decoding produce real images, which the avatar test measures.
 */
package com.telravel.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telravel.app.data.Session
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The logged-in 我的 page: profile summary, avatar change, entries, about links and the manual update check. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun launchOnMe(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("退出登录")
            block(it)
        }

    /**
     * Needs one node carrying both the title and the count, as when a label and its number merge
     * into one clickable entry; waits up to 15 seconds.
     */
    private fun waitForCount(title: String, count: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(title) and hasText(count)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** A user hosting two gatherings and registered for one of someone else's: 2 × 20 + 10 = 50 points. */
    private fun activeUser(): StandIn.User {
        val host = StandIn.register("13800000001")
        val theirs = StandIn.publishGathering(host, "别人的局")
        val user = StandIn.loginApp("13900003333")
        StandIn.publishGathering(user, "我开的局")
        StandIn.publishGathering(user, "我开的第二场")
        StandIn.api("POST", "/gathering/$theirs/register", user, JSONObject())
        return user
    }

    @Test
    fun showsNicknameLevelAndCounts() {
        activeUser()
        launchOnMe {
            compose.onNodeWithText("旅人3333").assertExists()
            // Lv.2 and 50 points follow from the 2 × 20 + 10 that activeUser sets up.
            compose.waitForText("Lv.2 同行者")
            compose.onNodeWithText("50").assertExists()
            waitForCount("我发起的", "2")
            waitForCount("我报名的", "1")
        }
    }

    @Test
    fun changesTheAvatarThroughThePhotoPicker() {
        val user = StandIn.loginApp("13900003333")
        // Plain text under a file Uri, so the picker result cannot be decoded as an image.
        val notAnImage = File(app.cacheDir, "notes.txt").apply { writeText("not a picture") }
        val photo = File(app.cacheDir, "photo.png")
        // A 1200 × 800 PNG, landscape, so the width is the longest side when it is scaled.
        photo.outputStream().use { Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        launchOnMe { scenario ->
            fun pick(file: File) {
                // Clicks the picker button and then answers the pending for-result intent with a
                // file Uri, as if the user had picked that file; waitForIdle lets the click record
                // the launch first.
                compose.onNodeWithText("从相册选一张").performClick()
                compose.waitForIdle()
                scenario.onActivity { a ->
                    val started = shadowOf(a).nextStartedActivityForResult
                    assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
                    shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
            }
            tap("换头像")
            pick(notAnImage)
            compose.waitForText("这张图读不出来，换一张试试")
            pick(photo)
            // 就用这张 becomes usable only once the chosen image has been processed.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("就用这张") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("就用这张").performClick()
            compose.waitForNoText("换一张")
            assertEquals("头像已更新", ShadowToast.getTextOfLatestToast())
            val saved = Session(app).avatar
            // The avatar URL stored locally must be the one the server now returns for the user.
            assertEquals(saved, StandIn.api("GET", "/auth/me", user).getString("avatar"))
            // Uploaded as a JPEG scaled to 512 px on its longest side.
            val bytes = URL(saved).readBytes()
            // FF D8 is the JPEG start-of-image marker.
            assertTrue(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
            // inJustDecodeBounds reads only the dimensions, without allocating the bitmap.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            // 1200 × 800 scaled to 512 on the long side gives 800 × 512 / 1200 = 341.3, so 341
            // high.
            assertEquals(512 to 341, opts.outWidth to opts.outHeight)
        }
    }

    @Test
    fun entriesOpenTheirPages() {
        activeUser()
        launchOnMe { scenario ->
            fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            fun opens(entry: String, shows: String) {
                tap(entry)
                compose.waitForText(shows)
                back()
                compose.waitForNoText(shows)
            }
            waitForCount("我报名的", "1")
            // The 我报名的 list must show only the other host's gathering, not the user's own.
            compose.onNode(hasText("我报名的") and hasText("1")).performClick()
            compose.waitForText("别人的局")
            compose.onNodeWithText("我开的局").assertDoesNotExist()
            back()
            compose.waitForNoText("别人的局")
            opens("我发起的", "我开的第二场")
            opens("我的局", "我开的第二场")
            opens("会员中心", "还没有开通会员")
            opens("附近的人", "需要位置权限")
            opens("通知", "还没有通知")
        }
    }

    @Test
    fun aboutLinksAndTheDeleteAccountNote() {
        StandIn.loginApp("13900003333")
        launchOnMe {
            // Consumes the next started activity, checks it is a view intent and returns its Uri.
            fun opened(): Uri = shadowOf(app).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.data!!
            tap("隐私政策")
            // Only the https scheme and the path ending are pinned, not the host.
            assertTrue(opened().toString().matches(Regex("https://.+/privacy")))
            tap("用户协议")
            assertTrue(opened().toString().matches(Regex("https://.+/terms")))
            tap("注销账号")
            compose.waitForText("怎样注销账号")
            compose.onNodeWithText("联系我们").performClick()
            compose.waitForNoText("怎样注销账号")
            assertTrue(opened().toString().matches(Regex("https://.+/contact")))
        }
    }

    @Test
    fun checksForUpdatesByHand() {
        StandIn.loginApp("13900003333")
        launchOnMe {
            compose.waitForText("发现新版本 1.17.0 · 点此更新") // the startup check has finished
            tap("检查更新")
            compose.waitForText("v1.17.0", substring = true)
            compose.onNodeWithText("稍后再说").performClick()
            compose.waitForNoText("v1.17.0", substring = true)
            // With no release offered any more, the same manual check must report that the app is
            // up to date.
            StandIn.release(JSONObject().put("none", true))
            tap("检查更新")
            compose.waitForText("已是最新版本")
        }
    }
}
