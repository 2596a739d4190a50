/*
 * Opens MainActivity's settings pages signed in as one stub account and drives their controls
 * through semantics nodes. It then reads the preference stores the keyboard and voice code use, to
 * confirm each write. The helpers build on each other: open prepares permission and language
 * before entering a route, and go moves to a further page by deep link. control and icon locate a
 * clickable node from a label or description, and act invokes its click and lets the looper run.
 * Pro-only choices are checked twice: first refused on the free tier, then accepted after the test
 * sets the stub account to pro and refreshes Entitlement.
 */
package com.sellatro.app.ui.pages

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sellatro.app.MainActivityScreen
import com.sellatro.app.ime.SkinPref
import com.sellatro.app.store.DialectPref
import com.sellatro.app.store.Entitlement
import com.sellatro.app.store.FuzzyPref
import com.sellatro.app.store.HapticPref
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.store.KeySoundPref
import com.sellatro.app.store.LangVariantPref
import com.sellatro.app.store.LocalLearningPref
import com.sellatro.app.store.PinyinLayoutPref
import com.sellatro.app.store.PolishStyle
import com.sellatro.app.store.PolishStylePref
import com.sellatro.app.store.QuickPhraseStore
import com.sellatro.app.store.SwipeTypingPref
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.voice.offline.OfflineVoiceStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings pages opened from MainActivity, signed in on the stub's free tier: each control writes what the keyboard and voice code read. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class SettingsPagesTest : MainActivityScreen() {
    /**
     * Every test signs in with this address, and tests that inspect the stub's account look it up
     * by it.
     */
    private val email = "settings@example.com"

    private fun open(route: AppRoute) {
        // The permission is granted and the UI language fixed to zh-Hans before the activity
        // starts, so the Chinese labels the tests wait for are the ones drawn.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        com.sellatro.app.ui.theme.AppleUiLanguage.set(ctx, "zh-Hans")
        open(route.path, email)
        // Lets the first frames settle before any node lookup.
        idle(300)
    }

    /** A further page by the deep link, as MainActivity takes it while running. */
    private fun go(route: AppRoute) { link(route.path); idle(300) }

    /**
     * Reading config[OnClick] throws when the node has no click action, so callers pass only
     * clickable nodes.
     */
    private fun act(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!.invoke(); idle(100) }

    private fun tap(text: String) { await(text); click(text) }

    /** Taps the control (switch, picker, checkbox) at the end of the row that holds [label]. */
    private fun control(label: String) {
        await(label)
        // The last node holding the label is used, so an earlier node containing the same text
        // does not win.
        val l = nodes().last { textOf(it).contains(label) }.boundsInRoot
        // Among clickable nodes starting right of the label's left edge, the one whose vertical
        // centre is closest wins. For a label centred at y=500, a switch at 502 is picked over a
        // row below at 560.
        act(nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.left > l.left }
            .minBy { Math.abs(it.boundsInRoot.center.y - l.center.y) })
    }

    /** Taps the icon button described as [desc]. */
    private fun icon(desc: String) {
        var n: SemanticsNode? = nodes().last { desc in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        // The described node may not carry the click itself, so the search climbs parents until
        // one has OnClick; n!! throws if none does.
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        act(n!!)
    }

    @Test
    fun theSettingsIndexReachesEachSubPageByItsRow() {
        open(AppRoute.Settings)
        val rows = listOf("语音输入" to "按住说话", "键盘" to "键盘布局", "快捷输入" to "还没有短语", "语言与翻译" to "翻译目标语言",
            "权限" to "启用流声键盘", "隐私与学习" to "帮助改进输入法", "云同步" to "词典云同步", "新手引导" to "1 / 5")
        for ((row, shown) in rows) {
            // Each turn waits for 新手引导 so the index is back before the next row, and the awaited
            // text confirms the row led to its own page.
            await("新手引导"); tap(row); await(shown); back(); idle(300)
        }
        // The layout control on the keyboard page must lead to the layout list, recognised by 14
        // 键.
        await("新手引导"); tap("键盘"); control("键盘布局"); await("14 键")
    }

    @Test
    fun theKeyboardPageTurnsSwipeTypingOnAndOpensItsLinkedPages() {
        open(AppRoute.Settings)
        tap("键盘"); await("输入与键盘")
        // What PinyinKeyboardContent reads for swipe typing (KeyboardTypingTest swipes with it on).
        control("滑行输入")
        // SwipeTypingPref must now be on.
        assertTrue(SwipeTypingPref.get(ctx))
        for ((row, shown) in listOf("按键反馈" to "按键效果", "外接键盘" to "录制快捷键", "语言变体" to "简体中文（中国）", "模糊音" to "开启模糊音")) {
            tap(row); await(shown); back(); await("输入与键盘")
        }
    }

    @Test
    fun aFreeAccountsPolishStylePickIsRefusedWithTheReasonAndAProPickGoesThrough() {
        open(AppRoute.VoicePolish)
        control("润色风格"); tap("商务")
        // A free account's pick of 商务 is refused with this reason, and the stored style stays
        // DAILY.
        await("升级 Pro 后可切换风格")
        assertEquals(PolishStyle.DAILY, PolishStylePref.get(ctx))
        s.stub.account(email)!!.tier = "pro"   // billing answers unpaid; only a test makes the account Pro
        Entitlement.refresh(ctx)
        // After the refresh, the same pick goes through and the reason disappears.
        control("润色风格"); tap("商务")
        await("升级 Pro 后可切换风格", gone = true)
        assertEquals(PolishStyle.WORK, PolishStylePref.get(ctx))
    }

    @Test
    fun keyboardPagesWriteThePrefsTheKeyboardReads() {
        open(AppRoute.KeyboardLayout)
        // The switch of a layout's row picks it for KeyboardPanel.
        control("全键盘")
        assertEquals(PinyinLayoutPref.FULL, PinyinLayoutPref.get(ctx))
        go(AppRoute.Fuzzy)
        // Tapping the checked zh = z entry removes zh from the fuzzy set.
        tap("✓ zh = z")
        assertFalse("zh" in FuzzyPref.get(ctx))
        go(AppRoute.KeyEffect)
        // The haptics switch turns off what Haptics.keyTap checks; the key-sound switch what KeySound plays by.
        control("触感强度")
        assertFalse(HapticPref.enabled(ctx))
        // The key-sound value is read first so the test holds whichever way it starts: one tap
        // must flip it.
        val sound = KeySoundPref.enabled(ctx)
        control("按键音")
        assertEquals(!sound, KeySoundPref.enabled(ctx))
    }

    @Test
    fun dialectAndVariantPagesWriteWhatTheVoiceRequestCarries() {
        open(AppRoute.Dialect)
        control("粤语 [广东话]")
        assertEquals("cantonese", DialectPref.get(ctx))
        // The choice also goes to the account's prefs, in the background.
        val end = System.currentTimeMillis() + 5000
        // The account's prefs are written in the background, so the stub is polled for up to five
        // seconds before asserting.
        while (s.stub.account(email)!!.prefs.optString(DialectPref.KEY) != "cantonese" && System.currentTimeMillis() < end) idle(50)
        assertEquals("cantonese", s.stub.account(email)!!.prefs.optString(DialectPref.KEY))
        go(AppRoute.LangVariant)
        idle(1500) // the page re-reads the account's variants 1.2 s after it opens
        // Tapping the current variant opens the choices; picking 繁体中文（中国台湾） stores ZH_TW and the
        // page then shows it.
        tap("简体中文（中国）"); tap("繁体中文（中国台湾）")
        assertEquals(LangVariantPref.ZH_TW, LangVariantPref.zh(ctx))
        await("繁体中文（中国台湾）")
    }

    @Test
    fun skinCenterRefusesAProSkinOnTheFreeTierAndAppliesAFreeOne() {
        open(AppRoute.SkinCenter)
        tap("商务"); await("石墨灰")
        tap("石墨灰")
        // A pro skin picked on the free tier is not stored, so the mode stays at
        // SkinPref.FALLBACK.
        assertEquals(SkinPref.FALLBACK, SkinPref.mode(ctx))
        tap("无界黑")
        // The free skin is what effectiveMode yields for an account that is neither Pro nor Ultra.
        assertEquals("seamless", SkinPref.effectiveMode(ctx, isPro = false, isUltra = false))
        await("使用中")
    }

    @Test
    fun quickPhrasesAddEditDeleteAndJsonRoundTrip() {
        open(AppRoute.QuickPhrases)
        await("还没有短语")
        icon("新建短语"); await("新建短语")
        // A blank phrase can't be saved: the save action stays disabled.
        type(1, "   ")
        var save: SemanticsNode? = nodes().last { textOf(it) == "保存" }
        // Like icon, this climbs from the 保存 text to the clickable node, whose config carries
        // Disabled.
        while (save!!.config.getOrNull(SemanticsActions.OnClick) == null) save = save.parent
        assertTrue(SemanticsProperties.Disabled in save.config)
        type(0, "地址"); type(1, "北京市海淀区"); tap("保存")
        await("北京市海淀区")
        // The id is kept to prove that editing updates the same phrase instead of adding one.
        val id = QuickPhraseStore.load(ctx).single().id
        tap("北京市海淀区"); await("编辑短语")
        type(1, "上海市浦东新区"); tap("保存"); await("上海市浦东新区")
        assertEquals(listOf(Triple(id, "地址", "上海市浦东新区")), QuickPhraseStore.load(ctx).map { Triple(it.id, it.title, it.text) })
        // A second phrase with the same text is refused.
        icon("新建短语"); await("新建短语"); type(1, "上海市浦东新区"); tap("保存"); await("这条短语已经存在")
        // Cancelling closes the dialog together with its error.
        tap("取消"); await("这条短语已经存在", gone = true)

        val file = Uri.parse("content://docs/phrases.json")
        val out = ByteArrayOutputStream()
        // Robolectric's content resolver hands this stream to whoever opens the Uri for writing,
        // so the export lands in out.
        shadowOf(ctx.contentResolver).registerOutputStream(file, out)
        icon("更多"); tap("导出备份")
        pick(file); await("已导出备份")
        // The export is a JSON array of phrase objects with a text field.
        assertEquals("上海市浦东新区", JSONArray(out.toString("UTF-8")).getJSONObject(0).getString("text"))

        icon("删除"); await("还没有短语")
        assertTrue(QuickPhraseStore.load(ctx).isEmpty())
        // The import reads back exactly the bytes the export wrote.
        shadowOf(ctx.contentResolver).registerInputStream(file, ByteArrayInputStream(out.toByteArray()))
        icon("更多"); tap("导入备份")
        pick(file); await("已导入 1 条")
        // The import restores title and text; ids are not compared.
        assertEquals(listOf("地址" to "上海市浦东新区"), QuickPhraseStore.load(ctx).map { it.title to it.text })
    }

    /** Answers the document picker the page started with [uri]. */
    private fun pick(uri: Uri) {
        // Takes the picker request the page started and answers it with RESULT_OK and the Uri as
        // data.
        val started = shadowOf(a.get()).nextStartedActivityForResult
        shadowOf(a.get()).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle(100)
    }

    @Test
    fun offlineVoiceDownloadsTheModelFromTheStubToReady() {
        open(AppRoute.Experiments)
        tap("下载离线模型")
        // The download is polled for up to two minutes, idling 200 ms between checks.
        val end = System.currentTimeMillis() + 120_000
        while (!shows("离线模型已下载") && System.currentTimeMillis() < end) idle(200)
        await("离线模型已下载")
        control("离线模式")
        // Switching on 离线模式 makes the store active.
        assertTrue(OfflineVoiceStore.get(ctx).isActive)
        tap("删除离线模型"); await("下载离线模型")
        // Deleting the model leaves it not ready and brings back the download button.
        assertFalse(OfflineVoiceStore.get(ctx).isReady)
    }

    @Test
    fun theHotKeyRecorderRefusesAPlainLetterAndStoresCtrlF5() {
        open(AppRoute.HardKeyVoice)
        tap("录制快捷键")
        // Both the general and the left Ctrl meta bits are set.
        val ctrl = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
        fun down(code: Int, meta: Int = 0) { a.get().dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta)); idle(100) }
        // A plain letter is refused, and nothing is stored.
        down(KeyEvent.KEYCODE_A)
        await("单独的打字键会影响正常输入")
        assertEquals(null, HardVoiceHotkeyPref.get(ctx))
        // Ctrl is pressed first, then F5 with Ctrl held. The stored Hotkey carries F5 with only
        // its first flag set.
        down(KeyEvent.KEYCODE_CTRL_LEFT, ctrl); down(KeyEvent.KEYCODE_F5, ctrl)
        assertEquals(HardVoiceHotkeyPref.Hotkey(KeyEvent.KEYCODE_F5, true, false, false, false), HardVoiceHotkeyPref.get(ctx))
    }

    @Test
    fun thePrivacyPageTurnsLocalLearningOff() {
        open(AppRoute.PrivacyLearning)
        // Local learning starts enabled, so one tap must turn it off.
        assertTrue(LocalLearningPref.enabled(ctx))
        control("本地学习")
        assertFalse(LocalLearningPref.enabled(ctx))
    }
}
