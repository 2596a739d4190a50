package com.sellatro.app

import com.sellatro.app.store.OnboardingPref
import com.sellatro.app.store.PrivacyPolicyConsent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's first start from its launcher activity, against the in-process stub API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityTest : MainActivityScreen() {
    @Test
    fun firstStartRunsThePrivacyGateThenOnboardingThenTheLoginGateAndTheStubCodeSignsIn() {
        a = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        await("同意并继续")
        click("同意并继续")
        assertTrue(PrivacyPolicyConsent.isAccepted(ctx))
        await("1 / 5")
        click("跳过")
        assertTrue(OnboardingPref.done(ctx))
        await("登录 / 注册")

        type(0, "new@example.com")
        click("发送验证码")
        val end = System.currentTimeMillis() + 10_000
        while (s.stub.codeSentTo("new@example.com") == null) { check(System.currentTimeMillis() < end); idle(50) }
        type(1, s.stub.codeSentTo("new@example.com")!!)
        click("登录 / 注册")
        await("累计说话")
        assertTrue(listOf("首页", "历史记录", "词典", "账户").all { shows(it) })
    }
}
