/*
 * Starts the IME service, puts its Compose input view in a bare activity and binds it to an
 * EditText's InputConnection, then drives the panels: hardware keys, skins, emoji, clipboard and
 * quick phrases, clips between devices, cloud candidates and the mode tabs. start builds that rig,
 * and waitFor pumps the looper with forced layout until a condition holds. nodes walks the
 * semantics tree so tap, touch and finger reach elements by test tag, through the click action or
 * through raw pointer events. Results are read from the field's text, the stores, the window's bar
 * colour or the service's next started activity.
 */
package com.sellatro.app.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.text.InputType
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sellatro.app.MainActivity
import com.sellatro.app.ime.panel.EmojiGlyphs
import com.sellatro.app.ime.panel.EmojiRecommender
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.store.CrossDevicePastePref
import com.sellatro.app.store.DeviceFingerprint
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.EmojiUsageStore
import com.sellatro.app.store.KeyboardHeightPref
import com.sellatro.app.store.PinyinLayoutPref
import com.sellatro.app.store.QuickPhraseStore
import com.sellatro.app.ui.AppRoute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The keyboard's other jobs from the started IME service: hardware keys, skins, emoji, clipboard and phrases; emoji ranking. */
@RunWith(RobolectricTestRunner::class)
class KeyboardPanelsTest {
    /**
     * All three are rebuilt by each start, so a test that starts again works on the new service,
     * view and field.
     */
    private lateinit var service: SellaTroService
    private lateinit var view: View
    private lateinit var field: EditText

    private fun start(layout: String) {
        com.sellatro.app.resetComposeMainDispatcher()
        service = Robolectric.buildService(SellaTroService::class.java).create().get()
        // The layout is stored before the input view is created, so the first composition already
        // uses it.
        PinyinLayoutPref.set(service, layout)
        view = service.onCreateInputView()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(view)
        field = EditText(activity).also { it.inputType = InputType.TYPE_CLASS_TEXT }
        val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; packageName = "test.host"; fieldId = 7 }
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        // startInput binds the field's connection first; onStartInputView then shows the panel for
        // the host package and field id set above.
        service.onStartInputView(info, false)
        waitFor { PinyinEngine.isLoaded() }
    }

    /**
     * Each round idles the looper 40 ms of fake time, measures the view 1080 px wide and at most
     * 1400 px tall, lays it out, drains the looper and sleeps 15 ms of real time so work on other
     * threads moves on; it stops once the condition holds or 20 s of wall clock pass.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Idles at least once, so the panel is composed (and its hardware-key sink attached) first.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        } while (!what() && System.currentTimeMillis() < end)
        // On timeout the message lists each node's tag and text; runCatching keeps a tree not yet
        // built from hiding the failed condition.
        assertTrue("timed out: " + runCatching { nodes().map { (it.config.getOrNull(SemanticsProperties.TestTag) ?: "") + "=" + it.config.getOrNull(SemanticsProperties.Text) } }.getOrNull(), what())
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        // The input view's first child is the Compose root; the walk lists each node before its
        // children, so firstOrNull by tag finds the outermost match.
        return walk(((view as android.view.ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun node(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /**
     * Joins the texts of the tagged node and its direct children, as a label may sit on a child;
     * null when no node carries the tag.
     */
    private fun textOf(tag: String) = node(tag)?.let { n ->
        (listOf(n) + n.children).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString("") { it.text }
    }

    /** A click through the element's semantics action, as accessibility taps it. */
    private fun tap(tag: String) {
        // A node may exist before its click action is attached, so the wait covers both; the final
        // wait lets recomposition settle before the caller checks.
        waitFor { node(tag)?.config?.getOrNull(SemanticsActions.OnClick) != null }
        node(tag)!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { true }
    }

    /** A finger down and up on the element, for keys that read raw pointer input. */
    private fun touch(tag: String) {
        waitFor { node(tag) != null }
        // Down and up go to the node's centre in root coordinates, their event times 40 ms apart.
        val c = node(tag)!!.boundsInRoot.center
        val t = android.os.SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEachIndexed { i, a ->
            val e = MotionEvent.obtain(t, t + i * 40L, a, c.x, c.y, 0)
            view.dispatchTouchEvent(e); e.recycle(); waitFor { true }
        }
    }

    /** A finger on the element lifted at once ([dp] null), or held and pulled [dp] dp down before the lift. */
    private fun finger(tag: String, dp: Int? = null) {
        waitFor { node(tag) != null }
        val c = node(tag)!!.boundsInRoot.center
        // The lift point lies dp, converted by display density, below the centre: with dp 40 and
        // density 2 it is 80 px down, plus one pixel for the last move.
        val y = c.y + (dp ?: 0) * view.resources.displayMetrics.density
        val t = android.os.SystemClock.uptimeMillis()
        // Two moves, as a finger gives: the view drops a move that goes nowhere.
        val moves = if (dp == null) emptyList() else listOf(MotionEvent.ACTION_MOVE to y, MotionEvent.ACTION_MOVE to y + 1)
        (listOf(MotionEvent.ACTION_DOWN to c.y) + moves + (MotionEvent.ACTION_UP to y + 1)).forEachIndexed { i, (a, at) ->
            val e = MotionEvent.obtain(t, t + i * 300L, a, c.x, at, 0)
            // Event times step by 300 ms, so down, two moves and up span 900 ms; a plain tap sends
            // only down and up.
            view.dispatchTouchEvent(e); e.recycle()
            // A hold outlasts the tab's 200 ms tap window, on the looper's clock and the real one.
            if (dp != null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); Thread.sleep(300) }
            waitFor { true }
        }
    }

    private fun text() = field.text.toString()

    private fun press(code: Int) {
        // Goes straight to HardKeyboard as a down and up pair, bypassing the view.
        HardKeyboard.onDown(KeyEvent(KeyEvent.ACTION_DOWN, code), false) {}
        HardKeyboard.onUp(KeyEvent(KeyEvent.ACTION_UP, code), false)
    }

    @After fun tearDown() = HardKeyboard.reset()

    @Test
    fun hardKeysTypePinyinAndDigitOnePicksTheFirstCandidate() {
        start("9")
        "NIHAO".forEach { press(KeyEvent.keyCodeFromString("KEYCODE_$it")) }
        // A letter forces the 26-key pinyin layout.
        assertEquals("26", PinyinLayoutPref.get(service))
        assertTrue(HardKeyboard.active)
        // With 你好 leading the candidates for nihao, digit 1 commits it into the field.
        press(KeyEvent.KEYCODE_1)
        waitFor { field.text.isNotEmpty() }
        assertEquals("你好", field.text.toString())
    }

    @Test
    fun aFreeSkinRepaintsThePanelWhileAProSkinIsRefusedOnTheFreeTier() {
        start("26")
        // The panel's background is read from the service window's navigation bar colour, which
        // follows the skin.
        val nav = { service.window.window!!.navigationBarColor }
        val free = themeForMode("ink", false).panelBg.toArgb()
        val fallback = themeForMode(SkinPref.FALLBACK, false).panelBg.toArgb()
        // The two colours must differ, or falling back after the refused skin could not be told
        // apart from the free skin.
        assertNotEquals(free, fallback)
        SkinPref.set(service, "ink")
        waitFor { nav() == free }
        // graphite is refused on the free tier, so the bar returns to the fallback skin's colour.
        SkinPref.set(service, "graphite")
        waitFor { nav() == fallback }
    }

    @Test
    fun aPictureSkinDrawsItsPictureBehindThePanelAndAColourSkinNone() {
        // Stored on the application before start, so the panel has the picture skin from its first
        // composition.
        SkinPref.set(RuntimeEnvironment.getApplication(), "provence")
        start("26")
        waitFor { node("skin-bg") != null }
        SkinPref.set(service, "ink")
        waitFor { node("skin-bg") == null }
    }

    @Test
    fun aChosenEmojiRanksFirstForItsTrigger() {
        val ctx = RuntimeEnvironment.getApplication()
        // With no usage recorded, the built-in ranking leads with 🥳 for this sentence.
        assertEquals("🥳", EmojiRecommender.recommend("今天太开心了", EmojiUsageStore.rows(ctx))!!.emoji)
        // One recorded choice for the trigger 太开心了 is enough to put 🎉 first, with the former
        // leaders kept behind it as alternatives.
        EmojiUsageStore.record(ctx, "太开心了", "🎉")
        val rec = EmojiRecommender.recommend("今天太开心了", EmojiUsageStore.rows(ctx))!!
        assertEquals("🎉", rec.emoji)
        assertEquals(listOf("🎉", "🥳", "😄"), rec.alternatives)
    }

    @Test
    fun anEmojiIsOfferedForAWordWithARuleAndOneTappedOnTheEmojiPageIsCommittedAndCounted() {
        start("26")
        val offered = EmojiRecommender.recommend("开心", EmojiUsageStore.rows(service))!!.emoji
        // Robolectric's default (legacy) Paint has no font, so hasGlyph is false for every emoji; a
        // phone's emoji font draws this one, as the glyph check's cache then says.
        @Suppress("UNCHECKED_CAST")
        (EmojiGlyphs::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(null) as MutableMap<String, Boolean>)[offered] = true
        "kaixin".forEach { tap("key-$it") }
        // The typed word leads the candidates and the offered emoji follows it in second place.
        waitFor { textOf("cand-0") == "开心" && textOf("cand-1") == offered }
        tap("cand-0")
        assertEquals("开心", text())
        // The emoji page is reached through the number and symbol pages; the tap commits 😂 and
        // records it against the word just committed.
        tap("key-123"); tap("key-sym"); tap("key-emoji"); tap("emoji-😂")
        assertEquals("开心😂", text())
        assertTrue(EmojiUsageStore.rows(service).any { it.trigger == "开心" && it.emoji == "😂" })
    }

    @Test
    fun aCopiedTextAppearsInTheClipboardPanelAndInsertsAsDoesAQuickPhraseWhichEditsInTheKeyboard() {
        start("26")
        service.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("t", "明天见，北京"))
        QuickPhraseStore.add(service, "我在路上")
        tap("open-clips")
        waitFor { textOf("clip-0") == "明天见，北京" }
        tap("clip-0")
        assertEquals("明天见，北京", text())
        tap("tab-phrases"); tap("phrase-0")
        assertEquals("明天见，北京我在路上", text())
        // clips-del reads raw pointer input, so it gets a touch; it removes the field's last
        // character.
        touch("clips-del")
        assertEquals("明天见，北京我在路", text())
        // Editing a phrase: the keys type into the phrase, not the field, until it is saved.
        tap("phrase-0-more"); tap("row-编辑")
        "nihao".forEach { tap("key-$it") }
        waitFor { textOf("cand-0") == "你好" }
        // Saving writes the edited phrase to the store while the field keeps its text.
        tap("cand-0"); tap("phrase-save")
        assertEquals("我在路上你好", QuickPhraseStore.load(service)[0].text)
        assertEquals("明天见，北京我在路", text())
    }

    @Test
    fun aClipCopiedOnTheOtherDeviceIsListedWithItsNameAndInsertsOnceBTurnsPasteSyncOn() {
        val ctx = RuntimeEnvironment.getApplication()
        val session = com.sellatro.app.store.StubSession(ctx)
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        // One process plays both devices of the account, as TransferPagesTest does.
        fun beDevice(id: String, name: String) {
            // Each switch rewrites the Android id and device name, then re-inits the fingerprint
            // and registers, so the account ends up knowing both devices.
            Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, id)
            Settings.Global.putString(ctx.contentResolver, "device_name", name)
            DeviceFingerprint.init(ctx)
            DeviceRegistry.ensureRegistered(ctx)
        }
        try {
            session.signIn("clips@example.com")
            beDevice("phone-a", "手机A")
            beDevice("pad-b", "平板B")
            beDevice("phone-a", "手机A")
            CrossDevicePastePref.setEnabled(ctx, true)
            start("26")
            cm.setPrimaryClip(ClipData.newPlainText("", "周五晚上七点聚餐"))
            // With sync on, the copy reaches the stub's account; the account is read under the
            // stub's own lock.
            waitFor { synchronized(session.stub) { session.stub.account("clips@example.com")!!.clips.isNotEmpty() } }
            service.onDestroy()

            beDevice("pad-b", "平板B")
            CrossDevicePastePref.setEnabled(ctx, false)
            cm.setPrimaryClip(ClipData.newPlainText("", "平板上的一句"))
            start("26")
            tap("open-clips")
            waitFor { textOf("clip-0") == "平板上的一句" }
            // The extra half second gives a remote clip time to appear; with sync off on pad-b it
            // must not.
            Thread.sleep(500); waitFor { true }
            assertTrue(nodes().none { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == "周五晚上七点聚餐" } })
            service.onDestroy()

            CrossDevicePastePref.setEnabled(ctx, true)
            start("26")
            tap("open-clips")
            // With sync back on, the phone's clip leads the list with the name of the device it
            // came from.
            waitFor { textOf("clip-0") == "周五晚上七点聚餐" && textOf("clip-0-from") == "手机A" }
            tap("clip-0")
            assertEquals("周五晚上七点聚餐", text())
        } finally { service.onDestroy(); session.close() }
    }

    @Test
    fun signedInTheBadgeOpensTheUpgradePageAndTheCloudSentenceAndPlaceWordsJoinTheCandidates() {
        val session = com.sellatro.app.store.StubSession(RuntimeEnvironment.getApplication())
        try {
            session.signIn("cloud@example.com")
            start("26")
            // The member's badge opens the app's upgrade page.
            val badge = { nodes().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.endsWith("升级会员") } } }
            waitFor { badge() != null }
            badge()!!.config[SemanticsActions.OnClick].action!!.invoke()
            // The started intent carries the Upgrade route's path as MainActivity.EXTRA_ROUTE.
            assertEquals(AppRoute.Upgrade.path, shadowOf(service).nextStartedActivity.getStringExtra(MainActivity.EXTRA_ROUTE))
            "mingtianjianmian".forEach { tap("key-$it") }
            // The local guess 明天间面 keeps first place while the cloud's sentence 明天见面 comes second.
            waitFor { textOf("cand-0") == "明天间面" && textOf("cand-1") == "明天见面" }
            tap("cand-1")
            assertEquals("明天见面", text())
            // The stub's place word for a prefix the lexicon has no word for.
            "shurufa".forEach { tap("key-$it") }
            // The stub's 输入法 shows somewhere in candidates 1 to 6, behind the local 输入发.
            waitFor { textOf("cand-0") == "输入发" && (1..6).any { textOf("cand-$it") == "输入法" } }
        } finally { session.close() }
    }

    @Test
    fun pullingEnToItsFirstChipOpensTheHeightOverlayWhoseChoiceIsKept() {
        start("26")
        // A hold on tab-en pulled 40 dp down lands on its first chip.
        finger("tab-en", 40)
        // Clicks the first clickable node whose direct child shows the given title.
        fun press(title: String) = nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
            n.children.any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == title } } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { node("height-overlay") != null }
        press("重置"); waitFor { true }; press("确定")
        waitFor { node("height-overlay") == null }
        // 重置 and then 确定 leave 0.85 stored as the height.
        assertEquals(0.85f, KeyboardHeightPref.get(service), 0f)
    }

    @Test
    fun theNumberPageKeepsItsPunctuationRowWhoseParenInserts() {
        start("26")
        tap("key-123")
        waitFor { node("apple-quick-punctuation") != null }
        // The row's keys are its direct children; the one whose child's first text is ( is
        // clicked.
        node("apple-quick-punctuation")!!.children.first { k -> k.children.any { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == "(" } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { text() == "(" }
    }

    @Test
    fun aTapOnTheBrandOpensTheApp() {
        start("26")
        // finger with no dp is a lift in place, which the brand takes as a tap.
        finger("brand")
        assertEquals(MainActivity::class.java.name, shadowOf(service).nextStartedActivity.component!!.className)
    }

    @Test
    fun theModeTabsSwitchPagesOnATapAndActOnTheChipPulledTo() {
        start("9")
        finger("tab-voice"); waitFor { node("voice-panel") != null }
        finger("tab-en"); waitFor { node("key-q") != null }
        // On the nine-key layout pinyin has no key-q, so its absence shows the page switched back.
        finger("tab-pinyin"); waitFor { node("key-q") == null }
        // A hold lifted where it started neither switches the page nor acts.
        finger("tab-voice", 0)
        assertTrue(node("voice-panel") == null && node("clips-del") == null)
        // Pulled 80 dp, tab-pinyin acts on a chip that switches to the 26-key layout, seen in
        // key-q and the stored preference.
        finger("tab-pinyin", 80); waitFor { node("key-q") != null }
        assertEquals("26", PinyinLayoutPref.get(service))
        // Pulled 40 dp, tab-voice brings up the panel that holds clips-del.
        finger("tab-voice", 40); waitFor { node("clips-del") != null }
        // 折叠键盘 asks the system to hide the keyboard.
        val hides = mutableListOf<Int>()
        // A proxy replaces the service's privileged operations by reflection: it records the
        // second argument of each hideMySoftInput call and completes its future so the caller does
        // not wait.
        val ops = Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations")
        val proxy = java.lang.reflect.Proxy.newProxyInstance(ops.classLoader, arrayOf(ops)) { _, m, a ->
            if (m.name == "hideMySoftInput") { hides += a[1] as Int; (a.last() as java.util.concurrent.CompletableFuture<Any?>).complete(null) }; null }
        val privOps = android.inputmethodservice.InputMethodService::class.java.getDeclaredField("mPrivOps").apply { isAccessible = true }.get(service)
        privOps.javaClass.getMethod("set", ops).invoke(privOps, proxy)
        finger("tab-en", 80)
        // Pulled 80 dp, tab-en reaches 折叠键盘, which makes exactly one hide call whose recorded
        // argument is 0.
        assertEquals(listOf(0), hides)
    }
}
