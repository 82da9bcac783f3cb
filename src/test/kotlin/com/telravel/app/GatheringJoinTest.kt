package com.telravel.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Taking part in a gathering from its detail. No size qualifiers: the report dialog holds a text field. */
@RunWith(AndroidJUnit4::class)
class GatheringJoinTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    private fun registeredIds(user: StandIn.User): List<Long> {
        val list = StandIn.api("GET", "/gathering/my-registrations", user).getJSONArray("list")
        return (0 until list.length()).map { list.getJSONObject(it).getLong("id") }
    }

    /** Scrolls the list to the card titled [title] and waits until it also reads [label] (the 已报名 marks load after the list). */
    private fun card(title: String, label: String) {
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(title))
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(title) and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun open(title: String, ready: String) {
        compose.waitForText(title)
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(title))
        compose.onNodeWithText(title).performClick()
        compose.waitForText(ready)
    }

    @Test
    fun registersOpensTheGroupChatAndCancels() {
        val host = StandIn.register("13800000001")
        val id = StandIn.publishGathering(host, "周五火锅")
        StandIn.api("POST", "/chat/group/$id/send", host, JSONObject().put("content", "七点店门口见"))
        val me = StandIn.loginApp("13800000002")
        ActivityScenario.launch(MainActivity::class.java).use {
            open("周五火锅", "我要报名")
            compose.onNodeWithText("我要报名").performClick()
            compose.waitForText("报名成功，群里见")
            compose.waitForText("1/4")
            assertEquals(listOf(id), registeredIds(me))
            compose.waitForText("进群聊（2 人）")
            compose.onNodeWithText("进群聊（2 人）").performClick()
            compose.waitForText("七点店门口见")
            compose.onNodeWithText("‹").performClick()
            compose.waitForNoText("七点店门口见")
            compose.waitForText("取消报名")
            compose.onNodeWithText("取消报名").performClick()
            compose.waitForText("取消报名？")
            compose.onNodeWithText("确认").performClick()
            compose.waitForText("已取消报名")
            compose.waitForText("0/4")
            compose.waitForText("我要报名")
            compose.onNodeWithText("我要报名").assertIsEnabled()
            assertEquals(emptyList<Long>(), registeredIds(me))
        }
    }

    /** Logged out the button asks for login; logging in through the form comes back to the gathering. */
    @Test
    fun loggedOutTapLogsInAndReturns() {
        val host = StandIn.register("13800000001")
        val id = StandIn.publishGathering(host, "城墙夜骑")
        val me = StandIn.register("13800000002")
        ActivityScenario.launch(MainActivity::class.java).use {
            open("城墙夜骑", "登录后报名")
            compose.onNodeWithText("登录后报名").performClick()
            compose.loginThroughForm(me.mobile)
            compose.waitForText("我要报名")
            compose.waitForText("可报名")
            compose.onNodeWithText("我要报名").performClick()
            compose.waitForText("报名成功，群里见")
            assertEquals(listOf(id), registeredIds(me))
        }
    }

    @Test
    fun reportsTheHost() {
        val host = StandIn.register("13800000001")
        StandIn.publishGathering(host, "周五火锅")
        StandIn.loginApp("13800000002")
        ActivityScenario.launch(MainActivity::class.java).use {
            open("周五火锅", "我要报名")
            compose.onNodeWithText("举报").performClick()
            compose.waitForText("举报发起人")
            compose.onNodeWithText("提交举报").assertIsNotEnabled()
            compose.onNodeWithText("诈骗、虚假信息或引流").performClick()
            compose.onNodeWithText("提交举报").performClick()
            // Accepted: the dialog closes on the detail (a refusal keeps it open with the reason, an
            // expired login leaves for the login form). Its toast isn't asserted: under the compose
            // test dispatcher the call may resume on a worker thread, where a toast can't be shown.
            compose.waitForNoText("举报发起人")
            compose.onNodeWithText("我要报名").assertExists()
        }
    }

    /**
     * The list marks what the user joined and what is full; a gathering that fills while open refuses
     * the registration with the stand-in's message, and reopened it can't be joined.
     */
    @Test
    fun aFullGatheringCannotBeJoined() {
        val host = StandIn.register("13800000001")
        val joinedId = StandIn.publishGathering(host, "已报过的局")
        val fullId = StandIn.publishGathering(host, "满员的局", max = 1)
        val lastId = StandIn.publishGathering(host, "最后一席", max = 2)
        StandIn.api("POST", "/gathering/$fullId/register", StandIn.register("13800000003"))
        StandIn.api("POST", "/gathering/$lastId/register", StandIn.register("13800000004"))
        val me = StandIn.loginApp("13800000002")
        StandIn.api("POST", "/gathering/$joinedId/register", me)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("发起中（3）")
            card("满员的局", "已满员")
            card("已报过的局", "已报名")
            card("最后一席", "还差 1 人")
            open("最后一席", "我要报名")
            StandIn.api("POST", "/gathering/$lastId/register", StandIn.register("13800000005"))
            compose.onNodeWithText("我要报名").performClick()
            compose.waitForText("名额已满")
            assertEquals(listOf(joinedId), registeredIds(me))
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForNoText("名额已满")
            open("最后一席", "2/2")
            // the button reads only 已满员 (the cards carry more texts)
            compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString("已满员"))))
                .assertIsNotEnabled()
        }
    }
}
