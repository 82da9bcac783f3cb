/*
 * Exercises 附近的人 and the 打招呼 contact gate in MainActivity, with permissions and GPS fixes given
 * through Robolectric shadows and other StandIn users placed by latitude north of one fixed point.
 * Helpers fall into phone-side setup (grantLocation, fix), server-side calls through StandIn.api
 * (place, seenBy, gate, unlock) and UI lookups that find a row by a sibling nickname. setUp marks
 * LocationReportClock at 0 so that each test starts with no report recorded, which the ten-minute
 * test relies on. Several tests change StandIn state while a dialog is open, then assert both what
 * the UI says and what the server holds.
 */
package com.telravel.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telravel.app.StandIn.User
import com.telravel.app.data.QUOTA_SHORTAGE_HINT
import com.telravel.app.data.quotaShortageText
import com.telravel.app.ui.LocationReportClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity.PermissionsRequest

/** 附近的人 and the contact gate behind 打招呼, driven through the real app against the stand-in. */
@RunWith(AndroidJUnit4::class)
class NearbyTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    // 人民广场一带；往北 0.00315° ≈ 350 米，0.027° ≈ 3.0 公里，0.27° ≈ 30.0 公里
    private val lat0 = 31.2304
    /**
     * All positions share this longitude, so distances depend on latitude alone.
     */
    private val lng0 = 121.4737

    @Before
    fun setUp() {
        StandIn.reset()
        // 上报限频只记在进程内存里；每个测试像新启动的进程一样，还没有上报记录
        LocationReportClock.mark(0)
    }

    private fun grantLocation() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    /** The phone gets a GPS fix at [lat], taken [ageMin] minutes ago. */
    private fun fix(lat: Double, ageMin: Long = 0) = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng0
        accuracy = 10f
        time = System.currentTimeMillis() - ageMin * 60_000
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - ageMin * 60_000_000_000
    })

    /** [user] reports a position through the stand-in, as their own phone would. */
    private fun place(user: User, lat: Double) {
        StandIn.api("POST", "/location/update", user, JSONObject().put("latitude", lat).put("longitude", lng0))
    }

    /** Whom [viewer], standing at [lat], finds nearby on the stand-in: userId to distance in km. */
    private fun seenBy(viewer: User, lat: Double): Map<Long, Double> {
        val arr = StandIn.apiArray("GET", "/location/nearby-users?latitude=$lat&longitude=$lng0&radius=5", viewer)
        // Maps each returned userId to its distance; a repeated userId would keep the last entry.
        return (0 until arr.length()).associate { arr.getJSONObject(it).let { o -> o.getLong("userId") to o.getDouble("distance") } }
    }

    private fun gate(me: User, target: User) = StandIn.api("GET", "/contact-gate/status?targetUserId=${target.id}", me)

    private fun unlock(me: User, target: User) {
        StandIn.api("POST", "/contact-gate/unlock", me, JSONObject().put("targetUserId", target.id))
    }

    private fun openFromMe() {
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("附近的人")
        compose.onNodeWithText("附近的人").performScrollTo().performClick()
    }

    /** Taps [label] in the row of the person called [nickname]. */
    private fun tapInRow(label: String, nickname: String) =
        compose.onNode(hasText(label) and hasAnySibling(hasText(nickname))).performClick()

    private fun assertRow(nickname: String, line: String) =
        compose.onNode(hasText(line, substring = true) and hasAnySibling(hasText(nickname))).assertExists()

    /**
     * The chat is taken to be open once any text-input node exists.
     */
    private fun waitForChat() = compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun withoutPermissionExplainsOpensSettingsAndLoadsOnceGranted() {
        StandIn.loginApp("13900000001")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openFromMe()
            compose.waitForText("需要位置权限")
            // Reads the last permission request on the activity thread; null if none has been
            // made.
            fun asked(): PermissionsRequest? {
                var r: PermissionsRequest? = null
                scenario.onActivity { r = shadowOf(it).lastRequestedPermission }
                return r
            }
            // Delivers a denial for every requested permission straight to the activity, as the
            // system dialog would.
            fun deny(req: PermissionsRequest) = scenario.onActivity {
                @Suppress("DEPRECATION")
                it.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            // 第一次进来就弹系统授权框；拒绝后留在说明上
            val first = asked()!!
            assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), first.requestedPermissions.toList())
            deny(first)
            compose.waitForText("需要位置权限")
            // 「允许定位」再问一次
            compose.onNodeWithText("允许定位").performClick()
            // Compared by identity: waits until a new request object has replaced the first one.
            compose.waitUntil(5_000) { asked() !== first }
            deny(asked()!!)
            compose.waitForText("需要位置权限")
            // 「去设置」打开本应用的系统设置页
            compose.onNodeWithText("去设置").performClick()
            val settings = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
            assertEquals(Uri.parse("package:com.telravel.app"), settings.data)
            // 在设置里打开了权限、但定位总开关关着；回到应用时重新定位，拿不到位置
            locations.setLocationEnabled(false)
            grantLocation()
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("没拿到你的位置。确认手机的定位已经打开，再重试。")
            // 打开定位后重试：附近没人也没动态
            locations.setLocationEnabled(true)
            // The fix must exist before 重试, which asks for a new position.
            fix(lat0)
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("附近暂时没有人")
            compose.waitForText("附近还没有动态")
        }
    }

    @Test
    fun loggedOutIsSentToLogIn() {
        StandIn.publishGathering(StandIn.register("13900000002"), "周六早上去滨江跑步")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("附近线下局")
            compose.onNodeWithText("附近线下局").performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("手机号")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("重新定位").assertDoesNotExist()
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun listsPeopleNearAndFarAndPostsNearby() {
        val me = StandIn.loginApp("13900000001")
        val near = StandIn.register("13900000002").also { place(it, lat0 + 0.00315) }
        val mid = StandIn.register("13900000003").also { place(it, lat0 + 0.027) }
        val far = StandIn.register("13900000004").also { place(it, lat0 + 0.27) }
        StandIn.publishPost(mid, "楼下新开的面馆不错")
        StandIn.publishPost(far, "山里看日出")
        grantLocation()
        fix(lat0)
        StandIn.publishGathering(mid, "周六早上去滨江跑步")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("附近线下局")
            compose.onNodeWithText("附近线下局").performClick()
            // near and mid are within 5 km; far, at about 30 km, still gets a row.
            compose.waitForText("5 公里内还有 2 人，以下是更远的")
            assertRow(near.nickname, "距你 350 米 · 上海")
            assertRow(mid.nickname, "距你 3.0 公里 · 上海")
            assertRow(far.nickname, "距你 30.0 公里 · 上海")
            compose.waitForText("楼下新开的面馆不错")
            compose.onNode(hasText("楼下新开的面馆不错") and hasAnySibling(hasText("距你 3.0 公里"))).assertExists()
            // Only mid's post at 3 km appears; far's post at 30 km is left out.
            compose.onNodeWithText("山里看日出").assertDoesNotExist()
        }
        // 手机的位置也报给了服务端：离得最近的那位看到我在 350 米外
        assertEquals(0.35, seenBy(near, lat0 + 0.00315)[me.id]!!, 0.001)
    }

    @Test
    fun reportsThePositionAtMostOnceInTenMinutesPerAccount() {
        val me = StandIn.loginApp("13900000001")
        val friend = StandIn.register("13900000002").also { place(it, lat0) }
        grantLocation()
        // A cached fix 20 minutes old, 350 m north of friend.
        fix(lat0 + 0.00315, ageMin = 20)
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromMe()
            compose.waitForText("这是 20 分钟前的位置，点右上角可以重新定位")
            assertRow(friend.nickname, "距你 350 米")
            // The stale fix was still reported: friend sees me 350 m away.
            assertEquals(0.35, seenBy(friend, lat0)[me.id]!!, 0.001)
            compose.waitForText("附近还没有动态") // the refresh button stays off while the posts load
            // 重新定位要一个新位置，不用缓存里那个旧的
            compose.onNodeWithContentDescription("重新定位").performClick()
            compose.waitForText("正在定位…")
            // The new fix, 0.027° north, is about 3.0 km from friend.
            fix(lat0 + 0.027)
            compose.waitForText("距你 3.0 公里", substring = true)
            compose.onNodeWithText("这是 20 分钟前的位置", substring = true).assertDoesNotExist()
            // 十分钟内不再上报：服务端还是旧位置
            assertEquals(0.35, seenBy(friend, lat0)[me.id]!!, 0.001)
            // 换一个账号登录，马上就报
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForNoText("距你 3.0 公里", substring = true)
            val other = StandIn.loginApp("13900000003")
            openFromMe()
            compose.waitForText("距你 3.0 公里", substring = true)
            // The new account reports at once: 0.027° of latitude × about 111.19 km per degree
            // gives 3.002 km.
            assertEquals(3.002, seenBy(friend, lat0)[other.id]!!, 0.001)
        }
    }

    @Test
    fun sayHelloUnlocksWithQuotaThenTheChatOpensAndSends() {
        val me = StandIn.loginApp("13900000001")
        val b = StandIn.register("13900000002").also { place(it, lat0 + 0.00315) }
        grantLocation()
        fix(lat0)
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromMe()
            compose.waitForText(b.nickname)
            tapInRow("打招呼", b.nickname)
            // A fresh account here has 2 points, and unlocking one person costs 1.
            compose.waitForText("解锁 TA 需要 1 点额度，你现在有 2 点。解锁后就能直接发起聊天。")
            compose.onNodeWithText("解锁并打招呼").performClick()
            waitForChat()
            compose.onNode(hasSetTextAction()).performTextInput("你好，周末一起去外滩吗")
            compose.onNodeWithText("发送").performClick()
            // Polls b's history with me until it holds exactly this one message.
            compose.waitUntil(15_000) {
                StandIn.api("GET", "/chat/history?peerId=${me.id}", b).getJSONArray("list")
                    .let { it.length() == 1 && it.getJSONObject(0).getString("content") == "你好，周末一起去外滩吗" }
            }
            // 已解锁：再打招呼直接进聊天，不再扣额度
            compose.onNodeWithText("‹").performClick()
            compose.waitForText(b.nickname)
            tapInRow("打招呼", b.nickname)
            waitForChat()
            compose.onNodeWithText("还不能直接打招呼").assertDoesNotExist()
        }
        // One unlock spent: 2 → 1, and the second greeting cost nothing.
        assertEquals(1, gate(me, b).getInt("quotaBalance"))
    }

    @Test
    fun tooLittleQuotaIsRefusedAtUnlockAndInTheGate() {
        val me = StandIn.loginApp("13900000001")
        val b = StandIn.register("13900000002").also { place(it, lat0 + 0.00315) }
        val c = StandIn.register("13900000003")
        val d = StandIn.register("13900000004")
        unlock(me, c) // 2 → 1
        grantLocation()
        fix(lat0)
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromMe()
            compose.waitForText(b.nickname)
            tapInRow("打招呼", b.nickname)
            compose.waitForText("解锁 TA 需要 1 点额度，你现在有 1 点。解锁后就能直接发起聊天。")
            unlock(me, d) // 最后一点在别处用掉了：1 → 0
            compose.onNodeWithText("解锁并打招呼").performClick()
            // The dialog still showed 1 point, so the shortage is only found when the server
            // refuses the unlock.
            compose.waitForText("额度不足。$QUOTA_SHORTAGE_HINT")
            // No chat input opened.
            assertEquals(0, compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
            compose.onNodeWithText("取消").performClick()
            compose.waitForNoText("还不能直接打招呼")
            // 再问一次：额度不够，说明原因，解锁按钮不可点
            tapInRow("打招呼", b.nickname)
            // Uses the app's own text builder for the shortage message, so the wording is not
            // copied into the test.
            compose.waitForText(quotaShortageText(0, 1))
            compose.onNodeWithText("额度不足").assertIsNotEnabled()
        }
        gate(me, b).let {
            assertFalse(it.getBoolean("contactUnlocked"))
            assertEquals(0, it.getInt("quotaBalance"))
        }
    }

    @Test
    fun gateErrorsForOneselfAndAGoneAccount() {
        StandIn.loginApp("13900000001") // 10001
        val b = StandIn.register("13900000002").also { place(it, lat0 + 0.00315) } // 10002
        val c = StandIn.register("13900000003").also { place(it, lat0 + 0.0054) } // 10003
        grantLocation()
        fix(lat0)
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromMe()
            compose.waitForText(c.nickname)
            tapInRow("打招呼", b.nickname)
            compose.waitForText("解锁并打招呼")
            // 列表打开期间服务端的账号变了：重新登录后我成了 10002（列表里 b 那一行），10003 已不存在
            StandIn.resetData()
            StandIn.register("13900000009")
            StandIn.loginApp("13900000001")
            // The dialog still targets the id that is now mine, so the server refuses it.
            compose.onNodeWithText("解锁并打招呼").performClick()
            compose.waitForText("不能给自己打招呼。")
            compose.onNodeWithText("取消").performClick()
            compose.waitForNoText("还不能直接打招呼")
            // c's id no longer belongs to anyone after the reset.
            tapInRow("打招呼", c.nickname)
            compose.waitForText("没能确认沟通状态")
            compose.waitForText("这个用户不能打招呼，换一个人试试")
            // 「重试」重新去问：那个 id 又有人了
            StandIn.register("13900000008")
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("解锁 TA 需要 1 点额度，你现在有 2 点。解锁后就能直接发起聊天。")
        }
    }

    @Test
    fun reportsAPersonNearby() {
        StandIn.loginApp("13900000001")
        val b = StandIn.register("13900000002").also { place(it, lat0 + 0.00315) }
        grantLocation()
        fix(lat0)
        ActivityScenario.launch(MainActivity::class.java).use {
            openFromMe()
            compose.waitForText(b.nickname)
            tapInRow("举报", b.nickname)
            compose.waitForText("举报${b.nickname}")
            compose.onNodeWithText("诈骗、虚假信息或引流").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("加了微信就让转账")
            // The dialog has a reason chosen and a description typed before it is submitted.
            compose.onNodeWithText("提交举报").performClick()
            // Accepted: the dialog closes (a refusal keeps it open with the reason). The toast isn't
            // asserted: under the compose test dispatcher the call may resume on a worker thread.
            compose.waitForNoText("举报${b.nickname}")
            compose.onNodeWithText(b.nickname).assertExists()
        }
    }
}
