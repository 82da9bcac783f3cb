/*
 * Robolectric tests of a host moving gatherings through draft, published, in progress, completed
 * and cancelled, and of the 我的局 page with its hosted and joined segments. Gatherings are set up
 * through StandIn. Each UI step is checked both by its text on screen and by the status read back
 * through the api. Helpers create a draft that starts a given number of days ahead at 19:00, read
 * a status, press the device back key, and open 我的局 from the 我的 tab.
 */
package com.telravel.app

import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The host moves a gathering through its states; 我的局 lists hosted and joined gatherings. */
@RunWith(AndroidJUnit4::class)
class GatheringHostTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    /**
     * The start is today plus daysAhead at 19:00:00. A daysAhead of 2 gives the day after
     * tomorrow, and -1 gives yesterday, a time already passed that publishing refuses.
     */
    private fun draft(host: StandIn.User, title: String, location: String, daysAhead: Long): Long {
        val body = JSONObject().put("title", title).put("city", "西安").put("category", "MEAL").put("location", location)
            .put("startTime", LocalDate.now().plusDays(daysAhead).toString() + " 19:00:00").put("maxParticipants", 4)
        return StandIn.api("POST", "/gathering/draft", host, body).getLong("id")
    }

    /**
     * Returns the status string as the host sees it; the tests expect draft, published,
     * in_progress, completed or cancelled.
     */
    private fun status(host: StandIn.User, id: Long) = StandIn.api("GET", "/gathering/$id", host).getString("status")

    /** The device's back key. */
    private fun pressBack(scenario: ActivityScenario<MainActivity>) = scenario.onActivity {
        // A full key press is a down event followed by an up event, so both are dispatched.
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private fun openMine() {
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("我的局")
        // Scrolls the 我的 page until the entry is in view, then clicks it.
        compose.onNodeWithText("我的局").performScrollTo().performClick()
    }

    @Test
    fun publishesFromMyGatheringsThenStartsAndCompletes() {
        val me = StandIn.loginApp("13800000003")
        val id = draft(me, "周六爬山", "大雁塔北广场", 2)
        ActivityScenario.launch(MainActivity::class.java).use {
            openMine()
            // The single draft is hosted and nothing is joined yet, so the joined segment shows
            // its empty text.
            compose.waitForText("我发起的 1")
            compose.onAllNodesWithText("我报名的").onLast().performClick()
            compose.waitForText("还没报名过局")
            compose.onNodeWithText("我发起的 1").performClick()
            compose.waitForText("草稿")
            compose.onNodeWithText("发布").performClick()
            compose.waitForText("可报名")
            // Each UI transition is checked against the status stored by StandIn.
            assertEquals("published", status(me, id))
            compose.onNodeWithText("开始（到场）").performClick()
            compose.waitForText("已开始，群里见")
            compose.waitForText("进行中")
            assertEquals("in_progress", status(me, id))
            compose.onNodeWithText("成行（结束）").performClick()
            compose.waitForText("已标记成行")
            compose.waitForText("已结束")
            assertEquals("completed", status(me, id))
            // A completed gathering offers no cancel entry.
            compose.onAllNodesWithText("取消这场局").assertCountEquals(0)
        }
    }

    /** Cancelling asks first: 再想想 leaves it published, 确认 cancels it; no report entry on one's own gathering. */
    @Test
    fun cancelsBehindItsConfirm() {
        val me = StandIn.loginApp("13800000003")
        val id = StandIn.publishGathering(me, "要取消的局")
        // A second user registers, so the detail reads 1/4.
        StandIn.api("POST", "/gathering/$id/register", StandIn.register("13800000001"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("要取消的局")
            // The card may lie below the fold, so the list is scrolled to it before the click.
            compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("要取消的局"))
            compose.onNodeWithText("要取消的局").performClick()
            compose.waitForText("开始（到场）")
            compose.waitForText("1/4")
            compose.onAllNodesWithText("举报").assertCountEquals(0)
            compose.onNodeWithText("取消这场局").performClick()
            compose.waitForText("取消这场局？")
            compose.onNodeWithText("再想想").performClick()
            compose.waitForNoText("取消这场局？")
            // 再想想 only closes the dialog and leaves the gathering published.
            assertEquals("published", status(me, id))
            compose.onNodeWithText("取消这场局").performClick()
            compose.onNodeWithText("确认").performClick()
            compose.waitForText("这场局已取消")
            compose.waitForText("已取消")
            assertEquals("cancelled", status(me, id))
            // A cancelled gathering offers neither start nor cancel.
            compose.onAllNodesWithText("开始（到场）").assertCountEquals(0)
            compose.onAllNodesWithText("取消这场局").assertCountEquals(0)
        }
    }

    /**
     * The counts on 我的 open 我的局 on their segment (after a failed load and its retry); a joined row
     * opens its detail and back returns to 我的局; a draft whose time
     * has passed is refused with the stand-in's reason and stays a draft; a draft row opens the editor.
     */
    @Test
    fun myGatheringsListsHostedAndJoined() {
        val me = StandIn.loginApp("13800000003")
        val other = StandIn.register("13800000001")
        // me joins other's gathering, which gives the joined count 1.
        StandIn.api("POST", "/gathering/${StandIn.publishGathering(other, "城墙夜骑")}/register", me)
        draft(me, "周六爬山", "大雁塔北广场", 2)
        StandIn.publishGathering(me, "周日早茶")
        // Together with the future draft and 周日早茶, this draft dated yesterday makes three hosted
        // gatherings.
        val stale = draft(me, "过期的草稿", "钟楼", -1)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("我的").performClick()
            // On the 我的 page the label and the count are separate texts of one node, so both are
            // matched with hasText.
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasText("我发起的") and hasText("3")).fetchSemanticsNodes().isNotEmpty() &&
                    compose.onAllNodes(hasText("我报名的") and hasText("1")).fetchSemanticsNodes().isNotEmpty()
            }
            StandIn.apiDown {
                // Tapping the joined count opens 我的局 on its joined segment, and its load fails
                // inside the block.
                compose.onNode(hasText("我报名的") and hasText("1")).performClick()
                compose.waitForText("接口不存在")
            }
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("城墙夜骑")
            compose.onNodeWithText("我报名的 1").assertExists()
            compose.onNodeWithText("城墙夜骑").performClick()
            compose.waitForText("取消报名")
            pressBack(scenario) // closes the detail only, back on 我的局
            compose.waitForText("我发起的 3") // the page comes back and loads its lists again
            compose.onNodeWithText("我发起的 3").performClick()
            compose.waitForText("过期的草稿")
            compose.onAllNodesWithText("发布").onFirst().performClick() // newest first: 过期的草稿
            // Publishing the past-dated draft is refused with this reason, and its status stays
            // draft.
            compose.waitForText("开始时间已经过了，请改一个将来的时间")
            assertEquals("draft", status(me, stale))
            // The hosted list is taken as the last scrollable node, and 周六爬山 is scrolled into view
            // in it.
            compose.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText("周六爬山"))
            compose.onNodeWithText("周六爬山").performClick()
            // A draft row opens the editor, prefilled with the location given to draft().
            compose.waitForText("改这场局")
            compose.waitForText("大雁塔北广场")
        }
    }
}
