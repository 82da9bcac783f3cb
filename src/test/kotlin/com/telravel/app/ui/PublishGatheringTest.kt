package com.telravel.app.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telravel.app.MainActivity
import com.telravel.app.StandIn
import com.telravel.app.waitForNoText
import com.telravel.app.waitForText
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishGatheringTest {
    /**
     * An empty rule sets no content of its own; ActivityScenario.launch in each test supplies
     * MainActivity, and the rule then finds that activity's Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, so each read returns the Application of the current
     * test, which Robolectric makes anew for each test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val hotpot = "明天晚上7点在上海静安寺附近吃火锅，4个人"
    /**
     * Computed in the Asia/Shanghai zone on every read, so the expected day does not follow the
     * JVM default zone, which pickersConfirmTheChosenDateAndTime changes while it runs.
     */
    private val tomorrow get() = LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(1).toString()

    /**
     * These are the request and result extras of androidx's multiple-permissions contract.
     * answerMicRequest checks the names in the request and writes both the names and the results
     * into its answer.
     */
    private val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
    private val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

    /**
     * The Compose dispatcher fix and the logged-out session must be in place before any activity
     * launches, so this runs ahead of each test body.
     */
    @Before
    fun setUp() = StandIn.reset()

    /**
     * Looks at the merged tree once, without waiting; after network work, wait first with
     * waitForText or compose.waitUntil.
     */
    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Compose text fields expose their label as text, so the label identifies the field. The
     * action fails if no field or more than one field matches.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * The sentence field has no label here and is matched by the substring 比如： in its text.
     */
    private fun sentenceField() = compose.onNode(hasSetTextAction() and hasText("比如：", substring = true))

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * performScrollTo brings a node of the scrolling form into view before the click.
     */
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Logged in, 找局 → 开个局 (「发起聚会」 while the list is empty). */
    private fun openPublish() {
        // The entry button's label depends on the list, which loads over the network. The wait
        // accepts either label, and the click then takes whichever one is present.
        compose.waitUntil(15_000) { has("开个局") || has("发起聚会") }
        compose.onNodeWithText(if (has("开个局")) "开个局" else "发起聚会").performClick()
        // 说一句 on screen marks the publish screen as open; pressBack waits for it to leave.
        compose.waitForText("说一句")
    }

    private fun say(sentence: String) {
        // The text is typed into the sentence field, the parse is accepted with 采用，去填日期和名额, and
        // the wait lasts until the checklist heading appears after the parse returns.
        sentenceField().performTextInput(sentence)
        compose.onNodeWithText("采用，去填日期和名额").performClick()
        compose.waitForText("补全好了，看一下下面的清单")
    }

    /**
     * Returns the first page, at most ten entries, of the user's own gatherings, read with the
     * user's token.
     */
    private fun mine(me: StandIn.User): JSONArray = StandIn.api("GET", "/gathering/my?page=1&size=10", me).getJSONArray("list")

    /**
     * onActivity runs its block on the main thread before it returns, so a is set by the time it
     * is read. Tests need the Activity to read the intents it started and to deliver results back
     * to it.
     */
    private fun activity(scenario: ActivityScenario<MainActivity>): Activity {
        var a: Activity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    /** A device whose speech service the recogniser can bind (VoiceMode.HOLD). */
    private fun installRecognitionService() {
        // The component is only a name. The RecognitionService intent filter is what lets
        // SpeechRecognizer find a service to bind.
        val c = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(c)
        shadowOf(app.packageManager).addIntentFilterForService(c, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /**
     * Builds the Bundle that a RecognitionListener receives, with one candidate under
     * RESULTS_RECOGNITION.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun publishesAParsedSentence() {
        val me = StandIn.loginApp("13800000101")
        ActivityScenario.launch(MainActivity::class.java).use {
            openPublish()
            say(hotpot)
            // The sentence is expected to become a title, a place and tomorrow at 19:00; its 4个人
            // is checked in the stored record below.
            assertTrue(has("一起吃火锅") && has("静安寺附近") && has("$tomorrow 19:00"))
            click("发布这场局")
            compose.waitForText("可报名")
            assertTrue(has("一起吃火锅"))
            // After the reset this user owns nothing else, so index 0 is the gathering just
            // published. The length check shows that no extra draft was left behind.
            val g = mine(me).getJSONObject(0)
            assertEquals(1, mine(me).length())
            assertEquals("published", g.getString("status"))
            assertEquals("上海", g.getString("city"))
            assertEquals("静安寺附近", g.getString("location"))
            assertEquals("$tomorrow 19:00:00", g.getString("startTime"))
            assertEquals(4, g.getInt("maxParticipants"))
        }
    }

    @Test
    fun savesOneDraftThenEditsItFromMyGatherings() {
        val me = StandIn.loginApp("13800000102")
        ActivityScenario.launch(MainActivity::class.java).use {
            openPublish()
            say(hotpot)
            click("存草稿")
            compose.waitForText("草稿存好了", substring = true)
            // A second save without changes must not make a second draft; it shows 草稿已经存好了
            // instead.
            click("存草稿")
            compose.waitForText("草稿已经存好了")
            field("标题").performScrollTo().performTextReplacement("静安寺火锅局")
            click("存草稿")
            compose.waitForText("草稿存好了", substring = true)
            val saved = mine(me)
            assertEquals(1, saved.length())
            assertEquals("静安寺火锅局", saved.getJSONObject(0).getString("title"))
            assertEquals("draft", saved.getJSONObject(0).getString("status"))

            click("去「我发起的」看看")
            compose.waitForText("改期/取消")
            compose.onNodeWithText("改期/取消").performClick()
            compose.waitForText("改这场局")
            // Waits until the edit form shows the saved title, which means the draft has loaded
            // from the backend, before 人数 is changed.
            compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("静安寺火锅局")).fetchSemanticsNodes().isNotEmpty() }
            field("人数").performScrollTo().performTextReplacement("6")
            click("存草稿")
            compose.waitForText("草稿存好了", substring = true)
            val edited = mine(me)
            assertEquals(1, edited.length())
            // The same id shows that the edit updated the existing draft rather than creating a
            // new one.
            assertEquals(saved.getJSONObject(0).getLong("id"), edited.getJSONObject(0).getLong("id"))
            assertEquals(6, edited.getJSONObject(0).getInt("maxParticipants"))
        }
    }

    /** ApiClient.draftJson: the clock is normalised and a blank head count becomes 4. */
    @Test
    fun savesAReopenedDraftWithANormalisedClock() {
        val me = StandIn.loginApp("13800000103")
        // The draft is made through the API with the unpadded clock 9:5:00 and 6 people. The UI
        // save below is expected to rewrite the clock as 09:05:00.
        val id = StandIn.api(
            "POST", "/gathering/draft", me,
            JSONObject().put("title", "早茶局").put("city", "广州").put("startTime", "$tomorrow 9:5:00").put("maxParticipants", 6),
        ).getLong("id")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("我的局")
            scrollClick("我的局")
            compose.waitForText("改期/取消")
            compose.onNodeWithText("改期/取消").performClick()
            compose.waitForText("改这场局")
            compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("早茶局")).fetchSemanticsNodes().isNotEmpty() }
            // Clearing 人数 leaves it blank. The save must then store 4 in place of the earlier 6.
            field("人数").performScrollTo().performTextClearance()
            click("存草稿")
            compose.waitForText("草稿存好了", substring = true)
            val g = StandIn.api("GET", "/gathering/$id", me)
            assertEquals("$tomorrow 09:05:00", g.getString("startTime"))
            assertEquals(4, g.getInt("maxParticipants"))
        }
    }

    /** The pickers' confirm: the picked day stays that day west of UTC, the hour is zero-padded. */
    @Test
    fun pickersConfirmTheChosenDateAndTime() {
        val zone = TimeZone.getDefault()
        // Los Angeles is behind UTC. A day held as UTC midnight and read in this zone would land
        // on the previous day, and the test checks that the 28th stays the 28th.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        try {
            val me = StandIn.loginApp("13800000104")
            // Day 28 exists in every month, so atDay(28) never throws.
            val day = YearMonth.now().atDay(28)
            ActivityScenario.launch(MainActivity::class.java).use {
                openPublish()
                scrollClick("改一下")
                field("标题").performTextInput("看海")
                field("城市").performTextInput("厦门")
                scrollClick("选日期")
                // The day cell is found by its US-style full date, pattern MMMM d, yyyy.
                // hasClickAction keeps only the clickable node among those that carry the same
                // text.
                val cell = day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
                compose.waitForText(cell, substring = true)
                compose.onNode(hasText(cell, substring = true) and hasClickAction()).performClick()
                compose.onNodeWithText("确定").performClick()
                compose.waitForText(day.toString())
                scrollClick("选时间")
                compose.waitForText("确定")
                // The time picker names each hour on its dial by content description. After 确定 the
                // chosen hour must show as 09:00, zero-padded.
                compose.onNodeWithContentDescription("9 hours").performClick()
                compose.onNodeWithText("确定").performClick()
                compose.waitForText("09:00")
                // Reopens the date picker by its shown value and cancels; this must leave the
                // chosen day unchanged for the save below.
                scrollClick(day.toString())
                compose.waitForText("取消")
                compose.onNodeWithText("取消").performClick()
                click("存草稿")
                compose.waitForText("草稿存好了", substring = true)
                assertEquals("$day 09:00:00", mine(me).getJSONObject(0).getString("startTime"))
            }
        } finally {
            // Restores the default zone so that later tests in the same JVM do not inherit Los
            // Angeles.
            TimeZone.setDefault(zone)
        }
    }

    /** What the intake missed and guessed is shown; an incomplete or past form is not published. */
    @Test
    fun missingCityIsNamedAndNothingIsPublished() {
        val me = StandIn.loginApp("13800000105")
        ActivityScenario.launch(MainActivity::class.java).use {
            openPublish()
            say("明天晚上7点在静安寺吃火锅")
            // The sentence names no city, so the checklist asks for one and shows 还没定, while the
            // place it did catch is kept.
            assertTrue(has("在哪个城市？") && has("还没定") && has("静安寺"))
            assertTrue(has("人数没说，先按 4 人", substring = true))
            // Exactly one field may carry the 猜的 tag, which here is the head count defaulted to 4.
            assertEquals(1, compose.onAllNodesWithText("猜的").fetchSemanticsNodes().size)
            // With fields still missing, this button shows the note about required fields and
            // creates no gathering, as the empty list confirms.
            click("补齐标题/城市/时间")
            compose.waitForText("标题、城市、时间要填上才能发布")
            assertEquals(0, mine(me).length())

            field("城市").performScrollTo().performTextInput("上海")
            compose.waitForNoText("在哪个城市？")
            StandIn.advanceClock(2 * 86_400)
            click("发布这场局")
            compose.waitForText("开始时间已经过了", substring = true)
            // A fresh login gives a token issued at the moved clock, and the read below uses it in
            // place of the token from registration. The gathering must exist and still be a draft.
            val fresh = StandIn.api("POST", "/auth/login", null, JSONObject().put("mobile", me.mobile).put("password", "password123"))
            assertEquals("draft", mine(me.copy(token = fresh.getString("token"))).getJSONObject(0).getString("status"))
        }
    }

    @Test
    fun heldSpeechFillsTheSentence() {
        installRecognitionService()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StandIn.loginApp("13800000106")
        ActivityScenario.launch(MainActivity::class.java).use {
            openPublish()
            compose.waitForText("按住 说话")
            // slide up before letting go: this take is dropped
            compose.onNodeWithText("按住 说话").performTouchInput { down(center); moveBy(Offset(0f, -400f)); up() }
            compose.waitForText("已取消，这次说的不算")
            // A result fired on the latest recogniser after the cancelled take must not reach the
            // sentence field.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("不算的话"))
            compose.waitForIdle()
            assertFalse(has("不算的话"))

            // A press with no release starts a take; partial results show as live text.
            compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
            compose.waitForText("松开结束", substring = true)
            val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            rec.triggerOnPartialResults(results("明天晚上"))
            compose.waitForText("明天晚上")
            // Releasing ends the take. The final result arrives afterwards and must end up as the
            // field's whole text.
            compose.onNodeWithText("松开结束", substring = true).performTouchInput { up() }
            compose.waitForText("按住 说话")
            rec.triggerOnResults(results(hotpot))
            compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasText(hotpot)).fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithText("按住 说话").performTouchInput { down(center) }
            compose.waitForText("松开结束", substring = true)
            // A no-match error during a take shows a retry hint and leaves 按住 说话 on screen.
            rec.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
            compose.waitForText("没听清，再说一次？")
            assertTrue(has("按住 说话"))
        }
    }

    @Test
    fun missingMicPermissionIsAskedForAndExplained() {
        installRecognitionService()
        // A settings activity for ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI is
        // registered so that the intent 去开权限 starts can resolve.
        val settings = ComponentName("com.android.settings", "com.android.settings.AppInfo")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            settings,
            IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") },
        )
        StandIn.loginApp("13800000107")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openPublish()
            compose.waitForText("按住 说话")
            // A tap without RECORD_AUDIO granted launches the permission request instead of
            // starting a take, which the next assertion confirms.
            compose.onNodeWithText("按住 说话").performTouchInput { down(center); up() }
            val a = activity(scenario)
            answerMicRequest(a, PackageManager.PERMISSION_DENIED)
            compose.waitForText("没有话筒权限就听不到你说话", substring = true)
            assertFalse(has("松开结束", substring = true))
            compose.onNodeWithText("去开权限").performClick()
            // nextStartedActivity takes the last intent the app started. The intent must point at
            // this app's own package.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
            assertEquals("package:com.telravel.app", opened.dataString)

            // The second tap asks again. The grant is set on the shadow before the answer is
            // delivered, so the app's own permission check agrees with the result it receives.
            compose.onNodeWithText("按住 说话").performTouchInput { down(center); up() }
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            answerMicRequest(a, PackageManager.PERMISSION_GRANTED)
            compose.waitForText("话筒可以用了，再按住说一次")
            assertFalse(has("去开权限"))
        }
    }

    /** No speech service: the keyboard's mic; a recogniser screen: its result fills the sentence. */
    @Test
    fun voiceEntryFollowsWhatTheDeviceOffers() {
        StandIn.loginApp("13800000108")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openPublish()
            // With no speech service or recognizer activity registered, only the keyboard's voice
            // key is offered. Tapping it must focus the sentence field.
            compose.waitForText("用键盘的语音键说")
            compose.onNodeWithText("用键盘的语音键说").performClick()
            compose.waitForText("点一下键盘上的话筒键说话，说完点采用。")
            sentenceField().assert(isFocused())
            pressBack(scenario)

            // Registering an activity for ACTION_RECOGNIZE_SPEECH makes the recognizer screen the
            // voice entry offered when the publish screen opens again.
            val voice = ComponentName("com.example.speech", "com.example.speech.VoiceActivity")
            shadowOf(app.packageManager).addActivityIfNotPresent(voice)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                voice,
                IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) },
            )
            openPublish()
            val a = shadowOf(activity(scenario))
            compose.waitForText("点一下，用语音说")
            compose.onNodeWithText("点一下，用语音说").performClick()
            compose.waitForIdle()
            // Takes the recognizer launch so that its result can be delivered back to it.
            var asked = a.nextStartedActivityForResult.intent
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
            // A result of only whitespace counts as nothing heard.
            a.receiveResult(asked, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" ")))
            compose.waitForText("没听清，再说一次？")
            compose.onNodeWithText("点一下，用语音说").performClick()
            compose.waitForIdle()
            asked = a.nextStartedActivityForResult.intent
            // The surrounding spaces must be trimmed, because hasText without substring matches
            // only a field that holds exactly the sentence.
            a.receiveResult(asked, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(" $hotpot ")))
            compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasText(hotpot)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** The system's permission screen answers the pending request for the microphone. */
    private fun answerMicRequest(a: Activity, result: Int) {
        compose.waitForIdle()
        // Takes the pending permission request and checks that it asked for RECORD_AUDIO alone. It
        // then answers in the same shape as a system result, with one result per name, in the same
        // order.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.getStringArrayExtra(PERMISSION_NAMES)!!.toList())
        val answer = Intent().putExtra(PERMISSION_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO)).putExtra(PERMISSION_RESULTS, intArrayOf(result))
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, answer)
    }

    private fun pressBack(scenario: ActivityScenario<MainActivity>) {
        // Back goes through the activity's dispatcher so that Compose back handlers run. The wait
        // lasts until 说一句 has left the screen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForNoText("说一句")
    }
}
