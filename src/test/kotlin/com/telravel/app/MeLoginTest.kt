/*
 * Walks the 我的 tab's login and sign-up form in a launched MainActivity against StandIn, using
 * fillField and the local submit helper. One test registers, logs out and logs back in, checking
 * the stored Session; the other steps through the form's own checks and then the server's
 * refusals. In that second test each step relies on the field values the previous one left, so the
 * steps cannot be reordered freely.
 */
package com.telravel.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telravel.app.data.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign up, log in and log out on the 我的 tab, and the form's checks. */
@RunWith(AndroidJUnit4::class)
class MeLoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    private fun session() = Session(ApplicationProvider.getApplicationContext())

    /**
     * Scrolls before clicking because the button may sit below the visible part of the form;
     * waiting for the expected text is how every step confirms its outcome.
     */
    private fun submit(label: String, expect: String) {
        compose.onNodeWithText(label).performScrollTo().performClick()
        compose.waitForText(expect)
    }

    @Test
    fun signsUpLogsOutAndLogsIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("还没有账号？注册").performScrollTo().performClick()
            compose.fillField("手机号", "13900001234")
            compose.fillField("设置密码（至少 8 位）", "secret123")
            compose.fillField("再输一次密码", "secret123")
            // The expected nickname carries the mobile's last four digits, as 旅人3333 does for
            // …3333 in the profile tests.
            submit("注册并登录", "旅人1234")
            compose.onNodeWithText("13900001234").assertExists()
            // The stand-in now holds the account with that password.
            StandIn.api("POST", "/auth/login", null, JSONObject().put("mobile", "13900001234").put("password", "secret123"))

            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            // 取消 in the confirm dialog keeps the session; only 退出 actually logs out.
            compose.onNodeWithText("取消").performClick()
            compose.onNodeWithText("旅人1234").assertExists()
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            compose.onNodeWithText("退出").performClick()
            compose.waitForText("手机号登录")
            // A new Session reads the stored state, so this sees the logout the UI performed.
            assertFalse(session().loggedIn)
            // The last mobile stays filled in.
            compose.onNode(hasSetTextAction() and hasText("手机号")).assert(hasText("13900001234"))

            compose.fillField("密码", "secret123")
            submit("登录", "旅人1234")
            assertEquals("13900001234", session().mobile)
        }
    }

    @Test
    fun formChecksAndServerRefusals() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            // A 7-digit mobile and, next, an empty password both get the same incomplete-fields
            // message.
            compose.fillField("手机号", "1390000")
            compose.fillField("密码", "secret123")
            submit("登录", "手机号或密码还没填完整")
            compose.fillField("手机号", "13900001234")
            compose.fillField("密码", "")
            submit("登录", "手机号或密码还没填完整")

            compose.onNodeWithText("还没有账号？注册").performScrollTo().performClick()
            // Seven characters, one short of the eight the label asks for.
            compose.fillField("设置密码（至少 8 位）", "short12")
            compose.fillField("再输一次密码", "short12")
            submit("注册并登录", "密码至少 8 位")
            compose.fillField("设置密码（至少 8 位）", "secret123")
            compose.fillField("再输一次密码", "secret124")
            submit("注册并登录", "两次输入的密码不一致")

            // None of that reached the stand-in: the mobile is still free. Now it is taken.
            StandIn.register("13900001234", "secret123")
            // Only the confirmation is corrected; the mobile and first password keep their earlier
            // values, so this submit reaches the server and is refused as already registered.
            compose.fillField("再输一次密码", "secret123")
            submit("注册并登录", "这个手机号已经注册过了，请直接登录")

            // Switching modes clears the passwords and the message.
            compose.onNodeWithText("已有账号？去登录").performScrollTo().performClick()
            compose.waitForNoText("这个手机号已经注册过了，请直接登录")
            // The mode switch emptied the password, so this login stops at the form check.
            submit("登录", "手机号或密码还没填完整")
            compose.fillField("密码", "wrong-pass")
            submit("登录", "账号或密码不正确")
            assertFalse(session().loggedIn)
        }
    }
}
