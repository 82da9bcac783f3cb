package com.telravel.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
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

/** Replaces the text of the text field labelled [label], as typing into it would. */
fun ComposeTestRule.fillField(label: String, text: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
}
