package com.telravel.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.telravel.app.data.ApiClient
import com.telravel.app.data.ApiException
import com.telravel.app.data.AuthRefresher
import com.telravel.app.data.ContactGateApi
import com.telravel.app.data.RefreshResult
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Session renewal: silent renewal with one replay, a refused renewal ending the session, and AuthRefresher's rules. */
@RunWith(AndroidJUnit4::class)
class SessionRenewalTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.reset()

    private fun session() = Session(ApplicationProvider.getApplicationContext())

    private val banner = "登录已过期 · 重新登录后可正常使用"

    @Test
    fun anExpiredAccessTokenIsRenewedSilently() {
        val user = StandIn.loginApp("13900001111")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("旅人1111")
            StandIn.advanceClock(1801)
            // The membership center's three requests all need login.
            compose.onNodeWithText("会员中心").performScrollTo().performClick()
            compose.waitForText("还没有开通会员")
            val s = session()
            assertTrue(s.loggedIn)
            assertNotEquals(user.token, s.token)
            StandIn.api("GET", "/auth/me", user.copy(token = s.token))
            compose.waitForNoText(banner)
        }
    }

    @Test
    fun concurrentRejectionsRenewOnceAndTheContactGateRenewsToo() {
        val user = StandIn.loginApp("13900001111")
        val other = StandIn.register("13900002222")
        StandIn.advanceClock(1801)
        val s = session()
        // The stand-in rotates refresh tokens, so a second renewal for the same rejected token would be refused.
        runBlocking { (1..4).map { async(Dispatchers.IO) { ApiClient(s).myLevel() } }.awaitAll() }
        val renewed = s.token
        val renewedRefresh = s.refreshToken
        assertNotEquals(user.token, renewed)
        assertEquals(RefreshResult.OK, runBlocking { AuthRefresher.of(s).refreshIfNeeded(user.token) })
        assertEquals(renewed, s.token)
        assertEquals(renewedRefresh, s.refreshToken)

        StandIn.advanceClock(1801)
        assertEquals(other.id, runBlocking { ContactGateApi(s).status(other.id) }.targetUserId)
        assertNotEquals(renewed, s.token)
    }

    @Test
    fun aRefusedRenewalEndsTheSessionAndReloginReturns() {
        val host = StandIn.register("13800000001")
        StandIn.publishGathering(host, "周日早茶")
        StandIn.loginApp("13900003333")
        StandIn.advanceClock(31L * 86400)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("周日早茶")
            compose.waitForText(banner)
            val s = session()
            assertFalse(s.loggedIn)
            assertEquals("", s.refreshToken)
            compose.onNodeWithText(banner).performClick()
            compose.waitForText("手机号登录")
            compose.fillField("密码", "password123")
            compose.onNodeWithText("登录").performScrollTo().performClick()
            compose.waitForNoText("手机号登录")
            compose.waitForText("周日早茶")
            compose.waitForNoText(banner)
            assertTrue(session().loggedIn)
        }
    }

    /** Channel B (renewed, replay still rejected): counted, two in a row cool down renewal, any other answer clears it. */
    @Test
    fun channelBFailuresCoolDownRenewal() {
        val hits = ConcurrentHashMap<String, AtomicInteger>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/api")
            val n = hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            val (code, body) = when (path) {
                "/auth/refresh" -> 200 to """{"code":0,"data":{"token":"t$n","refreshToken":"r$n"}}"""
                "/membership/subscription" -> 200 to """{"code":0,"data":{}}"""
                else -> 401 to """{"code":401,"msg":"未登录或登录已过期"}"""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        val base = System.getProperty("telravel.apiBase")
        System.setProperty("telravel.apiBase", "http://127.0.0.1:${server.address.port}/api")
        try {
            val s = session().apply { saveTokens("t0", "r0") }
            val api = ApiClient(s)
            var expired = 0
            AuthRefresher.of(s).onExpired = { expired++ }
            fun refreshes() = hits["/auth/refresh"]?.get() ?: 0
            fun me() = runBlocking { api.me() }

            assertThrows(SessionExpired::class.java) { me() }
            assertEquals(1, refreshes())
            assertEquals(2, hits["/auth/me"]!!.get()) // sent, renewed, replayed once
            runBlocking { api.membershipSubscription() } // a success clears the count
            assertThrows(SessionExpired::class.java) { me() }
            assertThrows(SessionExpired::class.java) { me() }
            assertEquals(3, refreshes())
            // Cooling down: no renewal, the user is told to log in again.
            val e = assertThrows(ApiException::class.java) { me() }
            assertEquals(banner, e.message)
            assertEquals(3, refreshes())
            assertEquals(7, hits["/auth/me"]!!.get())
            assertEquals(3, expired)

            runBlocking { api.membershipSubscription() } // clears the cool-down too
            assertThrows(SessionExpired::class.java) { me() }
            assertEquals(4, refreshes())
        } finally {
            System.setProperty("telravel.apiBase", base)
            server.stop(0)
        }
    }
}
