/*
 * Opens 会员中心 from 我的 in a launched MainActivity and checks what it shows for a StandIn user:
 * points, level text, discount and the plans. It also checks that the page reloads on resume and
 * through 重试 after a failed load. Points come from published gatherings, 20 each, so the tests
 * change the figure by publishing between reloads.
 */
package com.telravel.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The membership center opened from 我的, its real level, plans and unpaid subscription, and its reloads. */
@RunWith(AndroidJUnit4::class)
class MembershipTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    private fun openMembership() {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("会员中心").performScrollTo().performClick()
        compose.waitForText("还没有开通会员")
    }

    /**
     * Scrolls the last node that has a scroll action until a node containing text is shown, so the
     * plan labels next to it can be asserted.
     */
    private fun scrollTo(text: String) =
        compose.onAllNodes(hasScrollAction()).onLast().performScrollToNode(hasText(text, substring = true))

    @Test
    fun showsTheRealLevelThePlansAndTheUnpaidSubscription() {
        val user = StandIn.loginApp("13900001111")
        // 3 × 20 = 60 points, which puts the user at Lv.2.
        repeat(3) { StandIn.publishGathering(user, "第${it}场") } // 3 × 20 points
        ActivityScenario.launch(MainActivity::class.java).use {
            openMembership()
            compose.onNodeWithText("当前积分 60").assertExists()
            compose.onNodeWithText("常出来玩的人，匹配时略靠前").assertExists() // Lv.2's description
            compose.onNodeWithText("活动折扣：9.8 折").assertExists()
            scrollTo("¥25 / 30 天，自动续费")
            compose.onNodeWithText("连续包月").assertExists()
            scrollTo("¥238 / 365 天")
            compose.onNodeWithText("年卡").assertExists()
            compose.onNodeWithText("推荐").assertExists()
            compose.onNodeWithText("· 组局优先推荐").assertExists()
        }
    }

    @Test
    fun reloadsOnResumeAndOnRetry() {
        val user = StandIn.loginApp("13900001111")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openMembership()
            compose.waitForText("当前积分 0")
            StandIn.publishGathering(user, "周末徒步")
            // Stepping to STARTED and back to RESUMED triggers the reload that picks up the new
            // gathering, 0 → 20.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("当前积分 20")

            // While the API is down, the resume reload fails and the page offers 重试.
            StandIn.apiDown {
                scenario.moveToState(Lifecycle.State.STARTED)
                scenario.moveToState(Lifecycle.State.RESUMED)
                compose.waitForText("重试")
            }
            // After the failure, the stale 20 is no longer shown.
            compose.onNodeWithText("当前积分 20").assertDoesNotExist()
            // One more gathering before retrying, so the retry must fetch anew: 20 → 40.
            StandIn.publishGathering(user, "周日骑行")
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("当前积分 40")
        }
    }
}
