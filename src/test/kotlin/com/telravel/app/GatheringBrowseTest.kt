package com.telravel.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The 找局 tab pages through the stand-in's gatherings, refreshes, shows empty/error states, opens one. */
@RunWith(AndroidJUnit4::class)
class GatheringBrowseTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    /** 31 published: page 1 holds 30, 加载更多 brings the 31st (the oldest), which opens its detail. */
    private fun publish31() {
        val host = StandIn.register("13800000001")
        for (i in 1..31) StandIn.publishGathering(host, "第${i}场", max = if (i == 1) 6 else 4)
    }

    private fun scrollListTo(text: String) =
        compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))

    /** Waits until the list holds [text] (cards below the fold are only composed once scrolled to). */
    private fun waitToScrollTo(text: String) =
        compose.waitUntil(15_000) { runCatching { scrollListTo(text) }.isSuccess }

    @Test
    fun pagesBeyondThirtyAndOpensADetail() {
        publish31()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("发起中（31）")
            compose.waitForText("第31场")
            scrollListTo("加载更多")
            compose.onNodeWithText("加载更多").performClick()
            waitToScrollTo("第1场")
            scrollListTo("—— 已经到底啦 ——")
            scrollListTo("第1场")
            compose.onNodeWithText("第1场").performClick()
            compose.waitForText("可报名")
            compose.waitForText("0/6")
        }
    }

    /** A failed page keeps the list and offers a retry that asks for the same page again. */
    @Test
    fun aFailedPageIsRetried() {
        publish31()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("第31场")
            scrollListTo("加载更多")
            StandIn.apiDown {
                compose.onNodeWithText("加载更多").performClick()
                compose.waitForText("加载更多失败，点此重试")
            }
            compose.onNodeWithText("第2场").assertExists()
            compose.onNodeWithText("加载更多失败，点此重试").performClick()
            waitToScrollTo("第1场")
            scrollListTo("—— 已经到底啦 ——")
        }
    }

    /** Error with retry, the empty state, pull-to-refresh bringing a new gathering, and a detail's error with retry. */
    @Test
    fun errorEmptyAndRefresh() {
        StandIn.apiDown {
            ActivityScenario.launch(MainActivity::class.java).also { compose.waitForText("接口不存在") }
        }.use {
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("还没有聚会")
            compose.onNodeWithText("发起聚会").assertExists()
            StandIn.publishGathering(StandIn.register("13800000001"), "刚发的局")
            compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
            compose.waitForText("刚发的局")
            compose.waitForText("发起中（1）")
            scrollListTo("刚发的局")
            StandIn.apiDown {
                compose.onNodeWithText("刚发的局").performClick()
                compose.waitForText("重试")
            }
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("可报名")
        }
    }
}
