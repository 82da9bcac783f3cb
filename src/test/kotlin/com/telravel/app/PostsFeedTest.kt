/*
 * Checks the 动态 feed's paging. Tests publish posts through StandIn, open the tab and scroll the
 * first scrollable list to its footer, which reads 加载更多 while pages remain and —— 已经到底啦 —— at the
 * end. Pages hold 20 posts, newest first, and the header shows the total. The second test forces
 * failures with StandIn.apiDown and checks that a post published between pages is not listed
 * twice.
 */
package com.telravel.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The 动态 tab pages through the stand-in's posts, recovers from errors and opens a post. */
@RunWith(AndroidJUnit4::class)
class PostsFeedTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    private fun author() = StandIn.register("13900000001")

    /**
     * Takes the first scroll-to-index node; scrollTo and the jump back to index 0 both act on it.
     */
    private fun feed() = compose.onAllNodes(hasScrollToIndexAction()).onFirst()

    private fun scrollTo(text: String) = feed().performScrollToNode(hasText(text))

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun pagesBeyondTwentyAndOpensAPost() {
        val a = author()
        // With 25 posts, page 1 shows 沿途见闻 25..6, so 沿途见闻 5 appears only after 加载更多.
        for (i in 1..25) StandIn.publishPost(a, "沿途见闻 $i")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("动态").performClick()
            compose.waitForText("旅途动态（25）")
            compose.onNodeWithText("沿途见闻 25").assertExists()
            scrollTo("加载更多")
            assertEquals(0, count("沿途见闻 5"))
            compose.onNodeWithText("加载更多").performClick()
            compose.waitForText("沿途见闻 5") // the next page fills in where the footer was
            scrollTo("—— 已经到底啦 ——")
            scrollTo("沿途见闻 1")
            compose.onNodeWithText("沿途见闻 1").performClick()
            compose.waitForText("动态详情")
            compose.waitForText("点赞 0")
            compose.waitForText("还没有评论")
        }
    }

    /**
     * A failed first page offers 重试; a failed next page keeps the list and retries the same page;
     * a post published between pages shifts page 2, and the one already shown is not added twice;
     * 刷新 starts again from page 1.
     */
    @Test
    fun recoversFromErrorsAndSkipsRepeatsAcrossPages() {
        val a = author()
        for (i in 1..21) StandIn.publishPost(a, "沿途见闻 $i")
        StandIn.apiDown {
            // also carries the scenario out of apiDown, so only the launch and first load fail.
            // The later steps run with the API back, and use closes the scenario at the end.
            ActivityScenario.launch(MainActivity::class.java).also {
                compose.onNodeWithText("动态").performClick()
                compose.waitForText("接口不存在")
            }
        }.use {
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("旅途动态（21）")
            // Published after page 1 (21..2) was shown, so page 2 now starts at 2, which is
            // already listed; the count below must stay 1.
            StandIn.publishPost(a, "沿途见闻 22")
            scrollTo("加载更多")
            StandIn.apiDown {
                compose.onNodeWithText("加载更多").performClick()
                compose.waitForText("加载更多失败，点此重试")
            }
            compose.onNodeWithText("加载更多失败，点此重试").performClick()
            compose.waitForText("沿途见闻 1")
            assertEquals(1, count("沿途见闻 2"))
            feed().performScrollToIndex(0)
            // The header already reads 22 before 刷新, picked up while page 2 loaded.
            compose.waitForText("旅途动态（22）")
            compose.onNodeWithText("刷新").performClick()
            compose.waitForText("沿途见闻 22")
            scrollTo("加载更多")
            // 刷新 reloads page 1 as 22..3, so 沿途见闻 1 is not listed until the next page loads.
            assertEquals(0, count("沿途见闻 1"))
        }
    }
}
