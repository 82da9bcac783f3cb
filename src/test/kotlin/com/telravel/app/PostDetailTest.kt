package com.telravel.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A post's detail — text, images, likes, comments with replies, and what one can do there. */
@RunWith(AndroidJUnit4::class)
class PostDetailTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    private fun comment(user: StandIn.User, post: Long, text: String, parent: Long? = null): Long =
        StandIn.api("POST", "/comment/add", user, JSONObject().put("postId", post).put("content", text).put("parentId", parent))
            .getLong("id")

    private fun comments(post: Long) = StandIn.api("GET", "/post/$post/comments", null).getJSONArray("list")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Scrolls the detail's list until [text] shows, waiting for it to load. */
    private fun scrollTo(text: String) = compose.waitUntil(15_000) {
        runCatching { compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    private fun confirmDelete() = compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()

    /** Opens the 动态 tab and the post that shows [text]. */
    private fun open(text: String) {
        compose.onNodeWithText("动态").performClick()
        compose.waitForText(text)
        compose.onNodeWithText(text).performClick()
        compose.waitForText("点赞", substring = true) // loaded: only the detail says 点赞
    }

    @Test
    fun showsAPostLikesCommentsRepliesAndDeletes() {
        val author = StandIn.register("13900000001")
        val fan = StandIn.register("13900000003")
        val post = StandIn.publishPost(author, "外滩夜景太美了", listOf("${StandIn.root}/uploads/a.png", "${StandIn.root}/uploads/b.png"))
        StandIn.api("POST", "/post/$post/like", fan, JSONObject())
        val praise = comment(fan, post, "拍得真好")
        comment(author, post, "谢谢夸奖", praise)
        val me = StandIn.loginApp("13900000002")
        ActivityScenario.launch(MainActivity::class.java).use {
            open("外滩夜景太美了")
            compose.onNodeWithText("外滩夜景太美了").assertExists()
            compose.onAllNodesWithContentDescription("图片 2").fetchSemanticsNodes().single()
            scrollTo("拍得真好")
            scrollTo("谢谢夸奖")

            tap("点赞 1")
            compose.waitForText("已赞 2")
            assertTrue(StandIn.api("GET", "/post/$post", me).getBoolean("isLiked"))
            tap("已赞 2")
            compose.waitForText("点赞 1")
            assertEquals(1, StandIn.api("GET", "/post/$post", me).getInt("likes"))

            send("我也想去")
            compose.waitForText("评论 3")
            scrollTo("拍得真好")
            compose.onAllNodesWithText("回复")[0].performScrollTo().performClick() // the first row: 拍得真好
            compose.waitForText("回复 @${fan.nickname}")
            send("在哪拍的")
            compose.waitForText("评论 4")
            val mine = comments(post).filter { it.getLong("userId") == me.id }
            assertEquals(listOf("我也想去", "在哪拍的"), mine.map { it.getString("content") })
            assertEquals(praise, mine[1].getLong("parentId"))

            scrollTo("我也想去")
            compose.onAllNodesWithText("删除").onLast().performScrollTo().performClick() // the last row: 我也想去
            compose.waitForText("删除这条评论？")
            confirmDelete()
            compose.waitForNoText("我也想去")
            scrollTo("评论 3")
            assertEquals(listOf("拍得真好", "谢谢夸奖", "在哪拍的"), comments(post).map { it.getString("content") })
        }
    }

    /**
     * On one's own post: no 举报; 删除 only on one's own rows; a reply's confirm differs from a
     * thread's, 取消 keeps it, and deleting a thread takes every reply under it with it.
     */
    @Test
    fun deletesOnlyOwnCommentsAndWholeThreads() {
        val me = StandIn.loginApp("13900000002")
        val other = StandIn.register("13900000003")
        val post = StandIn.publishPost(me, "成都三日游")
        val top = comment(me, post, "第一条")
        val r1 = comment(other, post, "楼上说得对", top)
        comment(me, post, "谢谢支持", r1)
        ActivityScenario.launch(MainActivity::class.java).use {
            open("成都三日游")
            scrollTo("谢谢支持")
            assertEquals(0, count("举报"))
            assertEquals(2, count("删除"))

            compose.onAllNodesWithText("删除").onLast().performScrollTo().performClick() // 谢谢支持
            compose.waitForText("删除后不能恢复。")
            compose.onNodeWithText("取消").performClick()
            compose.waitForNoText("删除这条评论？")
            compose.onNodeWithText("谢谢支持").assertExists()

            compose.onAllNodesWithText("删除")[0].performScrollTo().performClick() // 第一条
            compose.waitForText("评论下的回复会一起删除，删除后不能恢复。")
            confirmDelete()
            compose.waitForText("还没有评论")
            compose.onNodeWithText("评论 0").assertExists()
            assertEquals(0, count("楼上说得对") + count("谢谢支持"))
            assertFalse(comments(post).any { it.getLong("id") == top || it.getLong("id") == r1 })
        }
    }

    /** A failed load offers 重试; a failed like or send shows why and keeps the draft for another send. */
    @Test
    fun recoversFromFailedLoadLikeAndSend() {
        val author = StandIn.register("13900000001")
        val post = StandIn.publishPost(author, "西湖断桥")
        StandIn.loginApp("13900000002")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("动态").performClick()
            compose.waitForText("西湖断桥")
            StandIn.apiDown {
                compose.onNodeWithText("西湖断桥").performClick()
                compose.waitForText("接口不存在")
            }
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("点赞 0")
            StandIn.apiDown {
                compose.onNodeWithText("点赞 0").performClick()
                compose.waitForText("接口不存在")
                send("下次还来")
                compose.waitForText("发送失败，请检查网络")
            }
            compose.onNodeWithText("点赞 0").assertExists()
            compose.onNodeWithText("发送").performClick()
            compose.waitForText("评论 1")
            compose.waitForNoText("发送失败，请检查网络")
            assertEquals(listOf("下次还来"), comments(post).map { it.getString("content") })
        }
    }

    /** Another's post can be reported with a reason and a note (no size qualifiers: the dialog holds a text field). */
    @Test
    fun reportsAnothersPost() {
        val author = StandIn.register("13900000001")
        StandIn.publishPost(author, "广告：低价机票")
        StandIn.loginApp("13900000002")
        ActivityScenario.launch(MainActivity::class.java).use {
            open("广告：低价机票")
            compose.onNodeWithText("举报").performClick()
            compose.waitForText("举报${author.nickname}")
            compose.onNodeWithText("提交举报").assertIsNotEnabled()
            compose.onNodeWithText("诈骗、虚假信息或引流").performClick()
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("留了陌生链接")
            compose.onNodeWithText("提交举报").performClick()
            // Only an accepted report closes the dialog and stays here. Its toast is not checked: the
            // test dispatcher may resume the call off the main thread, where no Toast can be made.
            compose.waitForNoText("举报${author.nickname}")
            compose.onNodeWithText("动态详情").assertExists()
            compose.onNodeWithText("举报").assertExists()
        }
    }

    /** Logged out, a like leads to the login form; after logging in the post is back and the like lands. */
    @Test
    fun loggedOutLikeLeadsToLoginAndBack() {
        val author = StandIn.register("13900000001")
        val post = StandIn.publishPost(author, "鼓浪屿日落")
        val me = StandIn.register("13900000002")
        ActivityScenario.launch(MainActivity::class.java).use {
            open("鼓浪屿日落")
            compose.onNodeWithText("点赞 0").performClick()
            compose.loginThroughForm(me.mobile)
            compose.waitForText("动态详情")
            compose.waitForText("点赞 0")
            compose.onNodeWithText("点赞 0").performClick()
            compose.waitForText("已赞 1")
            assertTrue(StandIn.api("GET", "/post/$post", me).getBoolean("isLiked"))
        }
    }
}
