/*
 * Exercises sign-in, token renewal and membership through AuthClient, AccountStore and Entitlement
 * against an in-process stub server that each test starts and stops. StubSession points the app's
 * endpoints at the stub. The stub's clock is swapped so that tokens are issued in the past, then
 * set back before the calls under test run. Account state lives in the app's stores, so a failed
 * renewal or a wrong code is checked by whether anyone is still logged in afterwards.
 */
package com.sellatro.app.store

import com.sellatro.app.voice.AiRewriter
import com.sellatro.app.voice.RewriteContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sign-in, token renewal and membership against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var s: StubSession

    @Before
    fun setUp() { s = StubSession(ctx) }

    @After
    fun tearDown() = s.close()

    @Test
    fun rightEmailCodeSignsInAndKeepsTheAccount() {
        val r = s.signIn("ada@example.com")
        assertEquals("ada@example.com", r.email)
        assertEquals(r.userId, AccountStore.get(ctx).userId)
        assertEquals(r.accessToken, AccountStore.token(ctx))
        assertEquals("free", Entitlement.tier(ctx))
    }

    @Test
    fun wrongEmailCodeGetsTheServersErrorAndSignsNobodyIn() {
        AuthClient.sendCode("bob@example.com")
        // Adding one modulo a million and padding to six digits always gives a different six-digit
        // code: 004217 becomes 004218, and 999999 wraps to 000000.
        val wrong = ((s.stub.codeSentTo("bob@example.com")!!.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        val e = assertThrows(ApiException::class.java) { AuthClient.verify("bob@example.com", wrong) }
        // The error carries the HTTP status in code, the server's own error code in serverCode,
        // and the server's text as its message.
        assertEquals("http_400", e.code)
        assertEquals("INVALID_CODE", e.serverCode)
        assertEquals("验证码错误", e.message)
        assertFalse(AccountStore.isLoggedIn(ctx))
    }

    @Test
    fun aTokenPastItsLifeIsRenewedOnTheWayAndTheNewOneKept() {
        // Tokens issued now are backdated two minutes past TTL_MS, so the signed-in token is
        // already expired once the clock is restored.
        s.stub.clock = { System.currentTimeMillis() - TokenRenewal.TTL_MS - 120_000L }
        val old = s.signIn("cy@example.com").accessToken
        s.stub.clock = System::currentTimeMillis

        // The call with the stale token still succeeds, because renewal happens on the way and the
        // new token replaces the old one in AccountStore.
        assertEquals("free", AuthClient.entitlementInfo(old).tier)
        val renewed = AccountStore.token(ctx)
        assertNotEquals(old, renewed)
        assertFalse(TokenRenewal.shared.expired(renewed))
        assertEquals("free", Entitlement.tier(ctx))
    }

    @Test
    fun aTokenTheServerWillNotRenewEndsTheSession() {
        // Forty days back lies beyond what the server will renew here, so refresh throws, the
        // session is cleared and the tier reads as empty.
        s.stub.clock = { System.currentTimeMillis() - 40L * 24 * 3600 * 1000 }
        s.signIn("dee@example.com")
        s.stub.clock = System::currentTimeMillis

        assertThrows(ApiException::class.java) { Entitlement.refresh(ctx) }
        assertFalse(AccountStore.isLoggedIn(ctx))
        assertEquals("", Entitlement.tier(ctx))
    }

    @Test
    fun membershipRefreshGivesTheFreeTierAndCountsPolishedText() {
        s.signIn("eve@example.com")
        val first = Entitlement.refresh(ctx)!!
        assertEquals("free", first.info.tier)
        assertFalse(Entitlement.isPro(ctx))
        assertEquals(first.quota!!.freeDaysLeft, Entitlement.freeDaysLeft(ctx))
        assertEquals(first.quota!!.weeklyLimitChars, UsageStats.effectiveWeeklyLimit(ctx, "free"))
        assertEquals(0, UsageStats.serverUsedChars(ctx))

        // The length of the refined output, not of the input, is what the next refresh reports as
        // used characters.
        val out = AiRewriter(AccountStore.token(ctx), "test").refine("你好  世界", "dictate", "daily", RewriteContext())
        assertTrue(out.isNotEmpty())
        Entitlement.refresh(ctx)
        assertEquals(out.length, UsageStats.serverUsedChars(ctx))
    }
}
