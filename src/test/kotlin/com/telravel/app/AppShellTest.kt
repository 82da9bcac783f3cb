/*
 * Robolectric tests that launch MainActivity over data set up through StandIn and drive its
 * Compose UI. setUp resets StandIn before each test, so each test first registers a user and
 * publishes a gathering, then launches the activity and waits for that gathering's title before
 * acting. One test prints every on-screen text and saves a PNG of the window. The other clicks
 * each tab label in turn and waits for a text from it.
 */
package com.telravel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode lets view.draw paint real pixels into the bitmap, and the qualifiers fix a
 * 360x640dp xhdpi screen for the layout and the picture.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppShellTest {
    /**
     * An empty compose rule starts no activity; it attaches to the Compose content of whichever
     * activity ActivityScenario launches inside the test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    /** The README's start command: the first tab loaded from the stand-in, its texts and a picture. */
    @Test
    fun launchesOnTheFirstTab() {
        val host = StandIn.register("13800000001")
        StandIn.publishGathering(host, "周五晚上一起吃火锅")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("周五晚上一起吃火锅")
            // Keeps every node that has Text semantics; one node can hold several texts, hence
            // flatMap.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("On screen: " + texts.joinToString(" | "))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Bitmap.createBitmap throws on a zero width or height, so this runs only after
                // the title has appeared.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the test's working directory, and mkdirs creates
                // target/screenshots when it is missing.
                val file = File("target/screenshots/launch.png").apply { parentFile.mkdirs() }
                // PNG is lossless, so the quality argument 100 has no effect.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved ${file.absolutePath}")
            }
        }
    }

    @Test
    fun switchesThroughTheFourTabs() {
        val host = StandIn.register("13800000001")
        StandIn.publishGathering(host, "周末城墙骑行")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("周末城墙骑行")
            compose.onNodeWithText("动态").performClick()
            compose.waitForText("发动态")
            compose.onNodeWithText("消息").performClick()
            compose.waitForText("登录后才能收发消息")
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("手机号")
        }
    }
}
