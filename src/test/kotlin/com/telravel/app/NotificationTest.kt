/*
 * Drives the app's notification screen end to end. Each test seeds accounts, posts, comments and
 * registrations through StandIn's API, then launches MainActivity. It checks the list, the 只看未读
 * filter, paging, read marking and the badge on the 我的 tab against the unread count StandIn
 * returns. Helpers read the badge from the tab's semantics, scroll the last scrollable list by
 * index and wait for the final page to load. StandIn.reset runs before each test.
 */
package com.telravel.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NotificationTest {
    /**
     * createEmptyComposeRule sets no content itself; each test works on the compose hierarchy of
     * the activity that ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    /**
     * Reads u's unread count straight from the API rather than the screen, so a test can wait
     * until a read mark has reached the server.
     */
    private fun unread(u: StandIn.User) = StandIn.api("GET", "/notification/unread-count", u).getInt("unreadCount")

    /** The badge on the 我的 tab ("" when none). */
    private fun badge(): String {
        // Matches nodes under the tab whose subtree holds 我的. useUnmergedTree below lets the badge
        // text be found as its own node rather than merged into the tab. Every text but the label
        // is kept: a badge of 22 gives "22", and no badge leaves nothing to join.
        val inTab = hasAnyAncestor(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasAnyDescendant(hasText("我的")))
        return compose.onAllNodes(inTab and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }.filter { it != "我的" }.joinToString()
    }

    /**
     * Lists page by 20 here, so index 20 is the 加载更多 footer after page 1, and it becomes the first
     * row of page 2 once that loads.
     */
    private fun scrollListTo(index: Int) = compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(index)

    /** Taps 加载更多 and waits until the last page is in (the footer then goes away). */
    private fun loadLastPage() {
        compose.onNodeWithText("加载更多").performClick()
        // Both texts must be gone: right after the click the footer only switches to 加载中…, and the
        // list holds its last page once neither remains.
        compose.waitUntil(15_000) { listOf("加载更多", "加载中…").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isEmpty() } }
    }

    /**
     * Back is dispatched inside onActivity so it runs on the main thread, the same path a system
     * back press takes.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun othersActionsNotifyOpenMarkReadPageAndMoveTheBadge() {
        val me = StandIn.loginApp("13900000001")
        val fan = StandIn.register("13900000002")
        val postId = StandIn.publishPost(me, "今天去了外滩")
        StandIn.api("POST", "/post/$postId/like", fan, JSONObject())
        (1..20).forEach {
            // Each comment is one notification, giving 20 on top of the like; the registration
            // below makes 22.
            StandIn.api("POST", "/comment/add", fan, JSONObject().put("postId", postId).put("content", "评论$it"))
        }
        val gid = StandIn.publishGathering(me, "周六爬山")
        StandIn.api("POST", "/gathering/$gid/register", fan, JSONObject())
        // 22 unread, newest first: the registration, 评论20..评论1, the like.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { badge() == "22" }
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("通知")
            compose.onNodeWithText("通知").performScrollTo().performClick()
            compose.waitForText("有人报名了你的局")

            // Page 1 holds the newest 20 (registration, 评论20..评论2). Page 2 then puts 评论1 at index
            // 20 and the like at 21.
            scrollListTo(20)
            loadLastPage()
            scrollListTo(21)
            compose.waitForText("有人赞了你的动态")
            compose.onNodeWithText("有人赞了你的动态").performClick()
            compose.waitForText("今天去了外滩")
            // Opening the like's post marks it read: 22 − 1 = 21.
            compose.waitUntil(15_000) { unread(me) == 21 }
            back(scenario)
            compose.waitForNoText("今天去了外滩")

            // Only unread: page 2 of the unread list ends with 评论1, without the like that was read.
            compose.onNodeWithText("只看未读").performClick()
            // The unread list has 21: registration and 评论20..评论1. Page 1 ends at 评论2, and page 2
            // holds only 评论1 at index 20.
            compose.waitForText("${fan.nickname}：评论20")
            scrollListTo(20)
            loadLastPage()
            scrollListTo(20)
            compose.waitForText("${fan.nickname}：评论1")
            compose.onAllNodesWithText("有人赞了你的动态").assertCountEquals(0)

            scrollListTo(0)
            compose.onNodeWithText("有人报名了你的局").performClick()
            compose.waitForText("周六爬山")
            // Opening the registration reads it too: 21 − 1 = 20, which the badge shows once back
            // on the 我的 tab.
            compose.waitUntil(15_000) { unread(me) == 20 }
            back(scenario)
            compose.waitForNoText("周六爬山")
            back(scenario)
            compose.waitUntil(15_000) { badge() == "20" }

            compose.onNodeWithText("通知").performScrollTo().performClick()
            compose.waitForText("有人报名了你的局")
            compose.onNodeWithContentDescription("全部标为已读").performClick()
            // After 全部标为已读 the server count reaches 0, the filter shows its empty text and the
            // badge goes blank.
            compose.waitUntil(15_000) { unread(me) == 0 }
            compose.onNodeWithText("只看未读").performClick()
            compose.waitForText("没有未读通知")
            back(scenario)
            compose.waitForNoText("没有未读通知")
            compose.waitUntil(15_000) { badge() == "" }
        }
    }

    @Test
    fun failuresShowTheirReasonAndRetriesRecover() {
        val me = StandIn.loginApp("13900000001")
        val fan = StandIn.register("13900000002")
        val postId = StandIn.publishPost(me, "今天去了外滩")
        (1..21).forEach {
            // 21 comments put 评论21..评论2 on page 1 and leave 评论1 alone on page 2.
            StandIn.api("POST", "/comment/add", fan, JSONObject().put("postId", postId).put("content", "评论$it"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("通知")
            // Inside apiDown the app's calls fail with 接口不存在, so opening the list fails, and 重试
            // outside the block loads page 1.
            StandIn.apiDown {
                compose.onNodeWithText("通知").performScrollTo().performClick()
                compose.waitForText("接口不存在")
            }
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("${fan.nickname}：评论21")

            StandIn.apiDown {
                scrollListTo(20)
                compose.onNodeWithText("加载更多").performClick()
                compose.waitForText("加载更多失败：接口不存在")
                // A failed 全部标为已读 shows its own 接口不存在 and clears the load-more failure text, which
                // the count below checks.
                compose.onNodeWithContentDescription("全部标为已读").performClick()
                compose.waitForText("接口不存在")
                compose.onAllNodesWithText("加载更多失败", substring = true).assertCountEquals(0)
            }
            // With the API back, the footer still offers 加载更多 and page 2 loads normally.
            loadLastPage()
            scrollListTo(20)
            compose.waitForText("${fan.nickname}：评论1")
            compose.onNodeWithContentDescription("全部标为已读").performClick()
            compose.waitUntil(15_000) { unread(me) == 0 }
        }
    }
}
