/*
 * Robolectric tests of the message tab and its peer and group chats. Each test builds state
 * through StandIn.api calls, launches MainActivity, and afterwards checks the results through the
 * same calls. Private helpers wrap the setup endpoints (sending, unlocking contact, reading unread
 * counts) and the UI actions every test repeats (reading the draft, typing and tapping 发送,
 * scrolling the chat to its top). Each test runs as a scenario: it seeds messages, checks the
 * list's counts and previews, opens a chat, pages back, sends, and lets polling pick up a new
 * message. StandIn.apiDown makes requests fail, so the tests can check that the failure texts and
 * retries recover.
 */
package com.telravel.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    /**
     * The sender must have passed the contact gate for this send to count, which is why the tests
     * unlock the sender first.
     */
    private fun say(from: StandIn.User, to: StandIn.User, text: String) {
        StandIn.api("POST", "/chat/send", from, JSONObject().put("toUserId", to.id).put("content", text))
    }

    /** [from] may write to [to] first (spends one contact quota). */
    private fun unlock(from: StandIn.User, to: StandIn.User) {
        StandIn.api("POST", "/contact-gate/unlock", from, JSONObject().put("targetUserId", to.id))
    }

    /**
     * Counts across all of the user's peers. In the first test, 65 + 100 + 1 = 166 are unread at
     * first. Once peer's chat is read, 101 remain from crowd.
     */
    private fun peerUnread(u: StandIn.User) = StandIn.api("GET", "/chat/unread-count", u).getInt("unreadCount")

    /**
     * Reads the text in the single editable field, which is the unsent draft; fetchSemanticsNode
     * fails if more than one field matches.
     */
    private fun draft() = compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("发送").performClick()
    }

    /** Scrolls the open chat (the topmost list) to its top, where the earlier-messages entry sits. */
    private fun scrollChatToTop() = compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(0)

    @Test
    fun peerChatListsOpensReadsSendsPollsAndPagesBack() {
        // me is the account the app shows. peer and crowd act only through StandIn.api.
        val me = StandIn.loginApp("13900000001")
        val peer = StandIn.register("13900000002")
        val crowd = StandIn.register("13900000003")
        // Both senders unlock me first so their messages pass the gate that the third test shows
        // refusing.
        unlock(peer, me)
        unlock(crowd, me)
        (1..65).forEach { say(peer, me, "消息$it") }
        // 100 messages plus the next one give crowd 101 unread. That is above 99, so its badge
        // reads 99+.
        repeat(100) { say(crowd, me, "在吗") }
        // Content that is a JSON array holding an uploads URL is previewed in the list as [图片].
        say(crowd, me, "[\"${StandIn.root}/uploads/a.jpg\"]")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("消息").performClick()
            compose.waitForText(peer.nickname)
            compose.onNodeWithText("私信 166").assertExists()
            compose.onNodeWithText("[图片]").assertExists()
            compose.onNodeWithText("消息65").assertExists()
            compose.onNodeWithText("65").assertExists()
            compose.onNodeWithText("99+").assertExists()
            // Each of the two rows has a message sent moments earlier, so both show 刚刚.
            compose.onAllNodesWithText("刚刚").assertCountEquals(2)

            compose.onNodeWithText(peer.nickname).performClick()
            compose.waitForText("消息64")
            // Opening the chat marks peer's 65 as read. The count can drop after the lines appear,
            // so the test polls until only crowd's 101 remain.
            compose.waitUntil(15_000) { peerUnread(me) == 101 }

            // Pages back: 36..65 shown, then 6..35, then 1..5, then the end.
            scrollChatToTop()
            compose.onNodeWithText("查看更早的消息").performClick()
            compose.waitForText("消息6")
            // The page just added sits above the current position, so the list is scrolled back to
            // index 0 before the next click.
            scrollChatToTop()
            compose.onNodeWithText("查看更早的消息").performClick()
            compose.waitForText("消息1")
            compose.onNodeWithText("查看更早的消息").performClick()
            compose.waitForText("没有更早的消息了")

            send("你好呀")
            // An emptied draft shows the send went through. Only then is the history queried.
            compose.waitUntil(15_000) { draft().isEmpty() }
            // Asked as peer about me with page 1 and size 1, so the list holds only the newest
            // message of the conversation.
            val history = StandIn.api("GET", "/chat/history?peerId=${me.id}&page=1&size=1", peer).getJSONArray("list")
            assertEquals("你好呀", history.getJSONObject(0).getString("content"))
            compose.waitForText("你好呀")

            // Sent through the api while the chat is open, so it can only reach the screen by
            // polling.
            say(peer, me, "新消息来了")
            compose.waitForText("新消息来了")
            // The count stays at 101 because a message polled into the open chat is counted as
            // read.
            compose.waitUntil(15_000) { peerUnread(me) == 101 }
            // Own lines sit on the right, the peer's on the left.
            val left = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left }
            assertTrue(left("你好呀") > left("新消息来了"))
            // Polling merged the newest page and kept the pages loaded earlier.
            scrollChatToTop()
            compose.waitForText("消息1")
        }
    }

    @Test
    fun groupChatNamesSendersSendsPollsAndPagesBackById() {
        val me = StandIn.loginApp("13900000001")
        val host = StandIn.register("13900000002")
        // publishGathering returns the gathering id that the group chat paths use.
        val gid = StandIn.publishGathering(host, "周五晚上一起吃火锅")
        // me registers, so the group has the host and me, shown as 2 人.
        StandIn.api("POST", "/gathering/$gid/register", me, JSONObject())
        val say = { text: String -> StandIn.api("POST", "/chat/group/$gid/send", host, JSONObject().put("content", text)) }
        (1..35).forEach { say("群消息$it") }
        val groupUnread = { StandIn.api("GET", "/chat/groups/unread-count", me).getInt("unreadCount") }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("消息").performClick()
            // No private chats exist, so the private segment shows 还没有私信 before the group segment
            // is opened.
            compose.waitForText("还没有私信")
            // The segment label carries the group unread total of 35, and the row shows the member
            // count with the last message.
            compose.onNodeWithText("局群 35").performClick()
            compose.waitForText("2 人 · 群消息35")
            compose.onNodeWithText("35").assertExists()

            compose.onNodeWithText("周五晚上一起吃火锅").performClick()
            compose.waitForText("群消息34")
            // Opening the group marks all 35 messages read for me.
            compose.waitUntil(15_000) { groupUnread() == 0 }
            // Other people's lines are labelled with the sender's nickname.
            compose.onAllNodesWithText(host.nickname).fetchSemanticsNodes().isNotEmpty().let(::assertTrue)

            scrollChatToTop()
            compose.onNodeWithText("查看更早的消息").performClick()
            compose.waitForText("群消息1")
            compose.onNodeWithText("查看更早的消息").performClick()
            compose.waitForText("没有更早的消息了")

            send("大家好")
            compose.waitUntil(15_000) { draft().isEmpty() }
            // size=1 returns only the newest group message. The pair checks content and sender in
            // one assertion.
            val last = StandIn.api("GET", "/chat/group/$gid/messages?size=1", host).getJSONArray("list").getJSONObject(0)
            assertEquals("大家好" to me.id, last.getString("content") to last.getLong("fromUserId"))
            compose.waitForText("大家好")
            // Own lines carry no sender name.
            compose.onAllNodesWithText(me.nickname).assertCountEquals(0)

            // Sent as host while the chat is open. It appears through polling, and the unread
            // count stays 0.
            say("马上到")
            compose.waitForText("马上到")
            compose.waitUntil(15_000) { groupUnread() == 0 }
        }
    }

    /** The only way into a chat the gate refuses: a login that expires in the chat and another account that logs in. */
    @Test
    fun sendTheGateRefusesShowsItsHintAndOtherFailuresTheirReason() {
        val me = StandIn.loginApp("13900000001")
        val peer = StandIn.register("13900000002")
        val other = StandIn.register("13900000003")
        unlock(peer, me)
        say(peer, me, "在吗")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("消息").performClick()
            compose.waitForText(peer.nickname)
            compose.onNodeWithText(peer.nickname).performClick()
            compose.waitForText("举报")
            // Moves StandIn's clock 31 days ahead so that me's login has expired while peer's chat
            // is open.
            StandIn.advanceClock(31L * 86400)
            compose.loginThroughForm(other.mobile)
            // other has no messages with peer, so the chat reads 还没有消息.
            compose.waitForText("还没有消息")

            send("你好")
            // other never unlocked peer, so the gate refuses the send and the draft is kept.
            compose.waitForText("这个会话还不能主动发起", substring = true)
            assertEquals("你好", draft())
            // 1001 characters is one over the 1000 limit in the error. The new error replaces the
            // gate hint, as the next assertion checks.
            compose.onNode(hasSetTextAction()).performTextReplacement("长".repeat(1001))
            compose.onNodeWithText("发送").performClick()
            compose.waitForText("消息最多 1000 个字", substring = true)
            compose.onAllNodesWithText("这个会话还不能主动发起", substring = true).assertCountEquals(0)
            // A fresh token comes from the api login, and copy puts it on other's User so the
            // history check runs as other.
            val token = StandIn.api("POST", "/auth/login", null, JSONObject().put("mobile", other.mobile).put("password", "password123")).getString("token")
            // A total of 0 shows that neither refused send was stored.
            assertEquals(0, StandIn.api("GET", "/chat/history?peerId=${peer.id}", other.copy(token = token)).getInt("total"))
        }
    }

    @Test
    fun failuresKeepWhatIsShownAndRetryRecovers() {
        val me = StandIn.loginApp("13900000001")
        val peer = StandIn.register("13900000002")
        unlock(peer, me)
        (1..31).forEach { say(peer, me, "消息$it") }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Requests made inside the block fail, and each screen shows 接口不存在 as the reason.
            // Retry is pressed after the block, once requests succeed again.
            StandIn.apiDown {
                compose.onNodeWithText("消息").performClick()
                compose.waitForText("接口不存在")
            }
            compose.onNodeWithText("重试").performClick()
            compose.waitForText(peer.nickname)

            StandIn.apiDown {
                compose.onNodeWithText(peer.nickname).performClick()
                compose.waitForText("接口不存在")
            }
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("消息30")

            StandIn.apiDown {
                compose.mainClock.advanceTimeBy(5_000) // a poll fails quietly; the lines stay
                // A failed poll keeps the lines already shown.
                compose.onNodeWithText("消息30").assertExists()
                scrollChatToTop()
                compose.onNodeWithText("查看更早的消息").performClick()
                // A failed page replaces the entry with its reason and a tap-to-retry text.
                compose.waitForText("接口不存在，点这里重试")
                send("晚点见")
                compose.waitForText("接口不存在")
                // A failed send keeps the draft, so tapping 发送 later resends it without retyping.
                assertEquals("晚点见", draft())
            }
            compose.onNodeWithText("接口不存在，点这里重试").performClick()
            compose.waitForText("消息1")
            compose.onNodeWithText("发送").performClick()
            compose.waitUntil(15_000) { draft().isEmpty() }
            // The error text must be gone after a successful send.
            compose.waitForNoText("接口不存在")
            val history = StandIn.api("GET", "/chat/history?peerId=${me.id}&page=1&size=1", peer).getJSONArray("list")
            assertEquals("晚点见", history.getJSONObject(0).getString("content"))
        }
    }
}
