package com.sellatro.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.OnboardingPref
import com.sellatro.app.store.PrivacyPolicyConsent
import com.sellatro.app.store.StubSession
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The screen tests' base: MainActivity against the in-process stub, driven through its Compose semantics tree
 * (dialog windows included). Frames come only as the looper clock moves, so endless animations can't keep
 * idle() busy.
 */
abstract class MainActivityScreen {
    protected val ctx = RuntimeEnvironment.getApplication()
    protected lateinit var s: StubSession
    protected lateinit var a: ActivityController<MainActivity>
    private val opened = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun setUpScreen() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        resetComposeMainDispatcher()
        s = StubSession(ctx, release = BuildConfig.VERSION_CODE)
        s.stub.hotVersion = 0   // no hot-word pack to fetch on start, unless a test serves one
    }

    // Closing the activity and draining its last frames leaves Compose's dispatcher idle for the next test class.
    @After
    fun tearDownScreen() {
        if (::a.isInitialized) opened += a
        opened.distinct().filter { !it.get().isDestroyed }.forEach { a = it; it.pause().stop().destroy(); idle(200) }
        s.close()
    }

    /** Past the gates, signed in, a new MainActivity started by [intent] with [route] as its deep link; it becomes [a]. */
    protected fun open(route: String?, email: String = "ada@example.com", intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityController<MainActivity> {
        PrivacyPolicyConsent.markAccepted(ctx)
        OnboardingPref.setDone(ctx, true)
        if (!AccountStore.isLoggedIn(ctx)) s.signIn(email)
        route?.let { intent.putExtra(MainActivity.EXTRA_ROUTE, it) }
        a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { opened += it }
        idle()
        return a
    }

    /** A further deep link into the running [a], as a notification or a second launch hands it over. */
    protected fun link(route: String) {
        a.newIntent(Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route))
        idle()
    }

    protected fun back() { a.get().onBackPressedDispatcher.onBackPressed(); idle() }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    // Compose lays out in its draw pass, which Robolectric does not run: lay the roots out here.
    protected fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            roots().forEach { it.measureAndLayoutForTest() }
            if (ms > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    protected fun roots() = if (a.get().isDestroyed) emptyList() else (listOf(a.get().window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView } + popups()).mapNotNull(::root)

    // Popups (dropdown menus) are windows of their own, known only to WindowManagerGlobal.
    @Suppress("UNCHECKED_CAST")
    private fun popups(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        return (g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<View>)
            .filter { it.javaClass.simpleName == "PopupLayout" }
    }

    protected fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    protected fun textOf(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    protected fun shows(text: String) = nodes().any { textOf(it).contains(text) }

    protected fun await(text: String, gone: Boolean = false) {
        val end = System.currentTimeMillis() + 10_000
        while (shows(text) == gone) {
            check(System.currentTimeMillis() < end) { "「$text」 ${if (gone) "still" else "not"} shown: " + nodes().map(::textOf).filter { it.isNotBlank() } }
            idle(50)
        }
    }

    protected fun click(text: String) {
        val all = nodes()
        var n: SemanticsNode? = all.lastOrNull { textOf(it) == text } ?: all.last { textOf(it).contains(text) }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the [index]th text field, counted from the end when negative. */
    protected fun type(index: Int, text: String) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.let { it[if (index < 0) it.size + index else index] }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }
}
