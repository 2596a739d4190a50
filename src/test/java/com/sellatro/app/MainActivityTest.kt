package com.sellatro.app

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
import com.sellatro.app.store.StubSession
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The app's first start from its launcher activity, against the in-process stub API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var s: StubSession
    private lateinit var a: ActivityController<MainActivity>

    // Frames come only as the looper clock moves, so endless animations can't keep idle() busy.
    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        resetComposeMainDispatcher()
        s = StubSession(ctx, release = BuildConfig.VERSION_CODE)
    }

    @After
    fun tearDown() {
        if (::a.isInitialized) { a.pause().stop().destroy(); idle(200) }
        s.close()
    }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    // Compose lays out in its draw pass, which Robolectric does not run: lay the root out here.
    private fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            root()?.measureAndLayoutForTest()
            if (ms > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun root(v: View? = if (a.get().isDestroyed) null else a.get().window.decorView): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        root()?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun textOf(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    private fun shows(text: String) = nodes().any { textOf(it).contains(text) }

    private fun await(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (!shows(text)) {
            check(System.currentTimeMillis() < end) { "「$text」 not shown: " + nodes().map(::textOf).filter { it.isNotBlank() } }
            idle(50)
        }
    }

    private fun click(text: String) {
        val all = nodes()
        var n: SemanticsNode? = all.lastOrNull { textOf(it) == text } ?: all.last { textOf(it).contains(text) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(index: Int, text: String) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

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
