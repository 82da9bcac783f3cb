package com.telravel.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

/** Waits until [text] is on screen (merged tree), for work that crosses the network. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Robolectric gives each test fresh app directories, but androidx FileProvider keeps the roots it
 * resolved in a static cache for the whole JVM; call before a test that shares a file through it.
 */
fun forgetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}

/** Waits until [text] has left the screen. */
fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
}

/** Logs in as [mobile] through the login form that a logged-out action led to. */
fun ComposeTestRule.loginThroughForm(mobile: String) {
    waitForText("手机号登录")
    fillField("手机号", mobile)
    fillField("密码", "password123")
    onNodeWithText("登录").performScrollTo().performClick()
}

/** Replaces the text of the text field labelled [label], as typing into it would. */
fun ComposeTestRule.fillField(label: String, text: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
}

/**
 * Compose's AndroidUiDispatcher.Main keeps the Choreographer of the first test for the whole JVM,
 * while Robolectric resets the Choreographer and the main looper between tests: a dispatch posted
 * when one test ended is lost, its "scheduled" flags stay set, and later tests never see their
 * global state writes applied (Compose never idle). Point it at this test's Choreographer, clear
 * the flags and post again whatever waits.
 */
fun resetComposeMainDispatcher() {
    val main = androidx.compose.ui.platform.AndroidUiDispatcher.Main
    val dispatcher = main[kotlin.coroutines.ContinuationInterceptor] as androidx.compose.ui.platform.AndroidUiDispatcher
    fun field(name: String) = dispatcher.javaClass.getDeclaredField(name).apply { isAccessible = true }
    field("choreographer").set(dispatcher, android.view.Choreographer.getInstance())
    field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
    field("scheduledFrameDispatch").setBoolean(dispatcher, false)
    dispatcher.dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable {})
}
