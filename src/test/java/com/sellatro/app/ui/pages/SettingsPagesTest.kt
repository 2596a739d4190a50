package com.sellatro.app.ui.pages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.sellatro.app.MainActivity
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.DialectPref
import com.sellatro.app.store.FuzzyPref
import com.sellatro.app.store.HapticPref
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.store.KeySoundPref
import com.sellatro.app.store.LangVariantPref
import com.sellatro.app.store.OnboardingPref
import com.sellatro.app.store.PinyinLayoutPref
import com.sellatro.app.store.PolishStyle
import com.sellatro.app.store.PolishStylePref
import com.sellatro.app.store.PrivacyPolicyConsent
import com.sellatro.app.store.QuickPhraseStore
import com.sellatro.app.ime.SkinPref
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.voice.EndpointManager
import com.sellatro.stub.StubServer
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** The settings pages opened from MainActivity, signed in on the stub's free tier: each control writes what the keyboard and voice code read. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class SettingsPagesTest {
    companion object {
        private lateinit var stub: StubServer

        @JvmStatic @BeforeClass fun startStub() {
            stub = StubServer.start(com.sellatro.app.BuildConfig.VERSION_CODE)
            System.setProperty(EndpointManager.BASES_PROPERTY, stub.baseUrl)
            System.setProperty(EndpointManager.CDN_PROPERTY, stub.baseUrl)
        }

        @JvmStatic @AfterClass fun stopStub() = stub.stop()
    }

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var a: ActivityController<MainActivity>

    @Before fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do {
            androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (ms > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    // Every window's Compose root, so popups (menus, sheets) are walked too.
    @Suppress("UNCHECKED_CAST")
    private fun nodes(): List<SemanticsNode> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }
            .get(wmg.getMethod("getInstance").invoke(null)) as List<View>
        fun root(v: View): RootForTest? = when (v) {
            is RootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
            else -> null
        }
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        views.toList().mapNotNull(::root).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun textOf(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    private fun find(text: String) = nodes().let { all -> all.lastOrNull { textOf(it) == text } ?: all.lastOrNull { textOf(it).contains(text) } }

    private fun await(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (find(text) == null) {
            check(System.currentTimeMillis() < end) { "「$text」 not shown; screen: " + nodes().map(::textOf).filter { it.isNotBlank() } }
            idle(50)
        }
    }

    private fun act(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!.invoke(); idle(100) }

    /** Taps [text] or the nearest clickable node holding it. */
    private fun click(text: String) {
        await(text)
        var n = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        act(n!!)
    }

    /** Taps the control (switch, picker, checkbox) at the end of the row that holds [label]. */
    private fun control(label: String) {
        await(label)
        val y = find(label)!!.boundsInRoot.center.y
        act(nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && y in it.boundsInRoot.top..it.boundsInRoot.bottom }
            .maxBy { it.boundsInRoot.left })
    }


    private fun open(route: AppRoute, email: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        com.sellatro.app.ui.theme.AppleUiLanguage.set(ctx, "zh-Hans")
        PrivacyPolicyConsent.markAccepted(ctx)
        OnboardingPref.setDone(ctx, true)
        AuthClient.sendCode(email)
        acceptEmailLogin(ctx, AuthClient.verify(email, stub.codeSentTo(email)!!))
        a = Robolectric.buildActivity(MainActivity::class.java).setup()
        await("累计说话")
        go(route)
    }

    private fun go(route: AppRoute) {
        a.newIntent(Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route.path))
        idle(300)
    }

    // One activity walks every page: Compose under Robolectric recomposes only in a sandbox's first activity.
    @Test
    fun settingsPagesFromMainActivity() {
        open(AppRoute.Settings, "settings@example.com")
        theSettingsIndexReachesEachSubPageByItsRow()
        keyboardPagesWriteThePrefsTheKeyboardReads()
    }

    private fun back() { a.get().onBackPressedDispatcher.onBackPressed(); idle(300) }

    private fun theSettingsIndexReachesEachSubPageByItsRow() {
        val rows = listOf("语音输入" to "按住说话", "键盘" to "键盘布局", "快捷输入" to "还没有短语", "语言与翻译" to "翻译目标语言",
            "权限" to "启用流声键盘", "隐私与学习" to "帮助改进输入法", "云同步" to "词典云同步", "新手引导" to "1 / 5")
        for ((row, shown) in rows) {
            click(row); await(shown); back(); await("新手引导")
        }
        click("键盘"); click("键盘布局"); await("全键盘"); back()
        click("模糊音"); await("开启模糊音")
    }

    private fun keyboardPagesWriteThePrefsTheKeyboardReads() {
        go(AppRoute.Fuzzy)
        click("✓ zh = z")
        assertFalse("zh" in FuzzyPref.get(ctx))
        go(AppRoute.KeyEffect)
        // The haptics switch turns off what Haptics.keyTap checks; the key-sound switch what KeySound plays by.
        control("触感强度")
        assertFalse(HapticPref.enabled(ctx))
        val sound = KeySoundPref.enabled(ctx)
        control("按键音")
        assertEquals(!sound, KeySoundPref.enabled(ctx))
        go(AppRoute.HardKeyVoice)
        click("录制快捷键")
        a.get().dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON))
        idle(100)
        assertEquals(HardVoiceHotkeyPref.Hotkey(KeyEvent.KEYCODE_F5, true, false, false, false), HardVoiceHotkeyPref.get(ctx))
    }




}
