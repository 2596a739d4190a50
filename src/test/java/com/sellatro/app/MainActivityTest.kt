package com.sellatro.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.sellatro.app.store.OnboardingPref
import com.sellatro.app.store.PrivacyPolicyConsent
import com.sellatro.app.voice.EndpointManager
import com.sellatro.stub.StubServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import org.robolectric.android.controller.ActivityController

/** The app from its launcher activity, against the in-process stub API. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        private lateinit var stub: StubServer

        @JvmStatic
        @BeforeClass
        fun startStub() {
            stub = StubServer.start()
            System.setProperty(EndpointManager.BASES_PROPERTY, stub.baseUrl)
            System.setProperty(EndpointManager.CDN_PROPERTY, stub.baseUrl)
        }
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    // ── driving the Compose tree through its semantics ──
    // Frames come only as the looper clock moves, so endless animations can't keep idle() busy.
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (ms > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun composeRoot(v: View): RootForTest? = when (v) {
        is RootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(a: ActivityController<MainActivity>): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(composeRoot(a.get().window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    private fun shows(a: ActivityController<MainActivity>, text: String) = nodes(a).any { textOf(it).contains(text) }

    /** Waits (up to 10 s, running the main looper) until [text] is on screen. */
    private fun await(a: ActivityController<MainActivity>, text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!shows(a, text)) {
            check(System.currentTimeMillis() < end) { "「$text」 not shown; screen: " + nodes(a).map(::textOf).filter { it.isNotBlank() } }
            idle(50)
        }
    }

    private fun click(a: ActivityController<MainActivity>, text: String) {
        var n: SemanticsNode? = nodes(a).first { textOf(it).contains(text) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(a: ActivityController<MainActivity>, index: Int, text: String) {
        nodes(a).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    @Test
    fun firstStartRunsThePrivacyGateThenOnboardingThenTheLoginGateAndTheStubCodeSignsIn() {
        val a = launch()
        await(a, "同意并继续")
        click(a, "同意并继续")
        assertTrue(PrivacyPolicyConsent.isAccepted(ctx))
        await(a, "1 / 5")
        click(a, "跳过")
        assertTrue(OnboardingPref.done(ctx))
        await(a, "登录 / 注册")

        type(a, 0, "new@example.com")
        click(a, "发送验证码")
        val end = System.currentTimeMillis() + 10_000
        while (stub.codeSentTo("new@example.com") == null) { check(System.currentTimeMillis() < end); idle(50) }
        type(a, 1, stub.codeSentTo("new@example.com")!!)
        click(a, "登录 / 注册")
        await(a, "累计说话")
        assertTrue(listOf("首页", "历史记录", "词典", "账户").all { shows(a, it) })
    }
}
