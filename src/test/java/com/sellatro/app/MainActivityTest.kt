/*
 * Drives the launcher activity under Robolectric on a 400 by 2400 dp screen, covering the
 * first-start gates, hot-word pack notices, the records, dictionary and account tabs, and every
 * deep-linked route. Tests seed state through the stores or the stub before opening the activity.
 * They find the UI by its visible text with helpers inherited from MainActivityScreen, and read
 * results back from the stores, the clipboard or the next started intent. Where work runs off the
 * main thread, waits idle the looper in short steps against a ten-second wall clock.
 */
package com.sellatro.app

import android.content.ClipboardManager
import android.content.Intent
import androidx.core.content.IntentCompat
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.store.HotWordUpdater
import com.sellatro.app.store.OnboardingPref
import com.sellatro.app.store.PrivacyPolicyConsent
import com.sellatro.app.store.UpdatePref
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.AppRoute.*
import com.sellatro.stub.StubStatic
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Calendar

/** The app's first start from its launcher activity, against the in-process stub API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class MainActivityTest : MainActivityScreen() {
    @Test
    fun firstStartRunsThePrivacyGateThenOnboardingThenTheLoginGateAndTheStubCodeSignsIn() {
        // setup() runs the activity through create, start and resume, so its first screen is
        // composed before the privacy gate is looked for.
        a = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        await("同意并继续")
        click("同意并继续")
        // Accepting is persisted at once: the consent already reads as given before onboarding's
        // first page, 1 / 5, appears.
        assertTrue(PrivacyPolicyConsent.isAccepted(ctx))
        await("1 / 5")
        click("跳过")
        assertTrue(OnboardingPref.done(ctx))
        await("登录 / 注册")

        type(0, "new@example.com")
        click("发送验证码")
        val end = System.currentTimeMillis() + 10_000
        // The code is sent off the main thread, so the loop idles in 50 ms steps until the stub
        // holds a code for this address; check fails the test once ten seconds of wall clock have
        // passed.
        while (s.stub.codeSentTo("new@example.com") == null) { check(System.currentTimeMillis() < end); idle(50) }
        type(1, s.stub.codeSentTo("new@example.com")!!)
        click("登录 / 注册")
        await("累计说话")
        assertTrue(listOf("首页", "历史记录", "词典", "账户").all { shows(it) })
    }

    @Test
    fun openingTheAppInstallsANewerHotWordPackAndSaysSo() {
        // The stub serves hot-word version 1, and the loop below waits, ten seconds at most, until
        // UpdatePref stores that version.
        s.stub.hotVersion = 1
        open(null)
        val end = System.currentTimeMillis() + 10_000
        // No keyboard has run: the activity's start fetched and installed the pack.
        while (UpdatePref.hotVersion(ctx) != 1) { check(System.currentTimeMillis() < end); idle(50) }
        await("热词库已更新")
    }

    /**
     * Seeds one local dictation record, id r1 and dated now, whose polished text ends in 。, then
     * opens the records tab until that text shows; both record-detail tests start from here.
     */
    private fun openTheRecordsTabWithOneRecord() {
        DictationRecordStore.addLocal(ctx, DictationRecord("r1", "dictation", System.currentTimeMillis(), "明天下午三点开会", "明天下午三点开会。", 2.5, 9))
        open(null)
        await("累计说话")
        click("历史记录")
        await("明天下午三点开会。")
    }

    @Test
    fun eachTabShowsItsContentAndTheDictionaryTabRefusesAnEmptyWord() {
        openTheRecordsTabWithOneRecord()
        click("明天下午三点开会。")          // a tap copies
        await("已复制")
        // What lands on the system clipboard is the polished text, not the raw one.
        assertEquals("明天下午三点开会。", ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // The text node lies inside the card, so walking up parents to the first node with a
        // long-click action reaches the card itself.
        var card = nodes().last { textOf(it) == "明天下午三点开会。" }
        while (card.config.getOrNull(SemanticsActions.OnLongClick) == null) card = card.parent!!
        // Lists every descendant depth first, so the card's one child with a click action is found
        // however deep it sits.
        fun inside(n: SemanticsNode): List<SemanticsNode> = n.children.flatMap { listOf(it) + inside(it) }
        inside(card).single { it.config.getOrNull(SemanticsActions.OnClick) != null }   // its chevron: record/{id} with the row's id
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        await("记录详情")
        back()
        await("返回", gone = true)

        click("词典")
        click("添加")
        await("添加词条")
        // Finds the editor's confirm button by test tag; it counts as enabled while its semantics
        // carry no Disabled entry.
        fun confirmEnabled() = nodes().single { it.config.getOrNull(SemanticsProperties.TestTag) == "apple-editor-confirm" }
            .config.getOrNull(SemanticsProperties.Disabled) == null
        type(0, "   ")
        assertFalse(confirmEnabled())
        type(0, "流声输入")
        assertTrue(confirmEnabled())
        click("添加")
        await("添加词条", gone = true)
        await("流声输入")
        assertEquals(listOf("流声输入"), DictionaryStore.load(ctx).words.map { it.word })   // what VoiceController sends as hotwords

        click("账户")
        await("本周已用 0 / 6000 字")
        assertTrue(shows("免费"))
    }

    @Test
    fun everyRouteOpensItsPageByDeepLinkAndTheHomeLinkComesBack() {
        // Pairs each route with text its page shows; the set check below fails if a route exists
        // without an entry here.
        val titles = mapOf(Settings to "设置", QuickPhrases to "快捷输入", PrivacyLearning to "隐私与权限", CloudSync to "云同步",
            LanguageTranslation to "语言与翻译", Permissions to "权限", Onboarding to "1 / 5", Experiments to "实验功能", Quota to "说写额度",
            CardWallet to "卡包", Upgrade to "升级会员", About to "关于", UsageTips to "使用技巧", ReleaseNotes to "更新日志",
            Developer to "开发者选项", Fuzzy to "模糊音", InputKeyboard to "键盘", KeyboardLayout to "键盘布局", VoicePolish to "语音输入",
            HardKeyVoice to "外接键盘", LangVariant to "语言变体", Dialect to "常用口音 / 方言", InterfaceLanguage to "界面语言",
            BindEmail to "绑定邮箱", PricingCompare to "版本对比", HelpCenter to "帮助中心", Feedback to "意见反馈",
            DictionaryBackup to "词典与备份", KeyEffect to "按键效果", SkinCenter to "皮肤", PolishRecords to "调试记录",
            Privacy to "隐私与权限", HotwordHistory to "热词更新", CrossDevice to "跨设备粘贴", AirDrop to "隔空传送",
            AirDropInbox to "收件箱", AirDropHistory to "传送历史", AirDropReceive to "接收文件", Invite to "邀请好友", InviteRecords to "邀请记录")
        assertEquals(AppRoute.entries.toSet(), titles.keys)
        open(null)
        await("累计说话")
        for ((route, title) in titles) {
            // Opens the route's path as a deep link; the home text vanishing proves the page
            // changed before its title is checked.
            link(route.path)
            await("累计说话", gone = true)
            assertTrue("${route.path}: $title", shows(title))
            // hotwordHistoryAll/{version}: the version its row passes finds that update's words.
            if (route == HotwordHistory) { click("查看全部"); await("新增 ${StubStatic.WORDS.size} 个") }
            // The home link must bring back the home page with no back control, so every route is
            // opened from the same place.
            link("home")
            await("返回", gone = true)
            await("累计说话")
        }
    }

    @Test
    fun aRecordsDetailSharesItsTextThroughTheSystemChooser() {
        openTheRecordsTabWithOneRecord()
        var card = nodes().last { textOf(it) == "明天下午三点开会。" }
        while (card.config.getOrNull(SemanticsActions.OnLongClick) == null) card = card.parent!!
        fun inside(n: SemanticsNode): List<SemanticsNode> = n.children.flatMap { listOf(it) + inside(it) }
        inside(card).single { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        await("记录详情")
        click("分享原文")
        // Robolectric records the activity's next startActivity; the share must be a chooser whose
        // wrapped EXTRA_INTENT carries the polished text as EXTRA_TEXT.
        val chooser = shadowOf(a.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("明天下午三点开会。", IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theRecordsTabSaysRecordsAreKeptOnThisDeviceOnly() {
        open(null)
        await("累计说话")
        click("历史记录")
        await("保留历史")
        assertTrue(shows("最近 500 条") && shows("说写历史仅存储在您的设备上"))
    }

    @Test
    fun theRecordsTabListsTheSameDayOfTwoEarlierYearsUnderHeadersCarryingTheirYears() {
        // Each record is dated one or two years back at noon, so the same calendar day is kept
        // whatever hour the test runs; its header is built as year年month月day日, adding one to
        // Calendar's zero-based month.
        val headers = (1..2).map { n ->
            val c = Calendar.getInstance().apply { add(Calendar.YEAR, -n); set(Calendar.HOUR_OF_DAY, 12) }
            DictationRecordStore.addLocal(ctx, DictationRecord("y$n", "dictation", c.timeInMillis, "$n 年前", "$n 年前的记录。", 1.0, 6))
            "${c.get(Calendar.YEAR)}年${c.get(Calendar.MONTH) + 1}月${c.get(Calendar.DAY_OF_MONTH)}日"
        }
        open(null)
        await("累计说话")
        click("历史记录")
        headers.forEach { await(it) }
        assertTrue(shows("1 年前的记录。") && shows("2 年前的记录。"))
    }

    @Test
    fun theDictionaryRefusesARuleThatWouldReplaceItselfAndSavesAGoodOne() {
        // The UI language is pinned to zh-Hans so the error below appears in this Chinese wording.
        com.sellatro.app.ui.theme.AppleUiLanguage.set(ctx, "zh-Hans")
        open(null)
        click("词典"); click("添加"); await("添加词条")
        // 伟 lies inside the correct word 张伟, so replacing 伟 with 张伟 would fire again on its own
        // output; the editor refuses it, and neither word nor rule is stored.
        type(0, "张伟"); type(1, "伟"); click("添加")
        await("误识写法不能是正确词语的一部分，否则会反复替换")
        assertTrue(DictionaryStore.load(ctx).let { it.words.isEmpty() && it.rules.isEmpty() })
        type(1, "张维"); click("添加")
        await("添加词条", gone = true)
        assertEquals(listOf("张维" to "张伟"), DictionaryStore.load(ctx).rules.map { it.from to it.to })
    }

    @Test
    fun aDictionaryWordTypedWithSpacesIsSavedTrimmed() {
        com.sellatro.app.ui.theme.AppleUiLanguage.set(ctx, "zh-Hans")
        open(null)
        click("词典"); click("添加"); await("添加词条")
        type(0, " 流声输入 "); click("添加")
        await("添加词条", gone = true)
        assertEquals(listOf("流声输入"), DictionaryStore.load(ctx).words.map { it.word })
    }

    @Test
    fun aTappedDictionaryRuleIsEditedInPlaceAndAnEmptyWordIsRefused() {
        com.sellatro.app.ui.theme.AppleUiLanguage.set(ctx, "zh-Hans")
        DictionaryStore.addWord(ctx, "张伟"); DictionaryStore.addRule(ctx, "张维", "张伟")
        open(null)
        click("词典"); await("张维 → 张伟")
        click("张维 → 张伟"); await("编辑词条")
        // The second field holds the misheard form; saving edits that rule in place rather than
        // adding another.
        type(1, "章伟"); click("保存")
        await("章伟 → 张伟")
        assertEquals(listOf("章伟" to "张伟"), DictionaryStore.load(ctx).rules.map { it.from to it.to })
        click("张伟"); await("编辑词条")
        type(0, "")
        assertTrue(SemanticsProperties.Disabled in nodes().single { it.config.getOrNull(SemanticsProperties.TestTag) == "apple-editor-confirm" }.config)
        assertEquals(listOf("张伟"), DictionaryStore.load(ctx).words.map { it.word })
    }

    @Test
    fun aHotWordPackTheKeyboardInstalledIsAnnouncedOnceWhenTheAppOpensAfterARestart() {
        s.stub.hotVersion = 1
        // Calls the updater directly as the keyboard would, installing version 1 with its notice
        // held in memory.
        HotWordUpdater.checkAndUpdate(ctx)
        // The process ends before the app opens: the notice held in memory is gone.
        @Suppress("UNCHECKED_CAST")
        (HotWordUpdater::class.java.getDeclaredField("_notice").apply { isAccessible = true }.get(null) as MutableStateFlow<Any?>).value = null
        open(null)
        await("热词库已更新")
        click("好的")
        await("热词库已更新", gone = true)
        // Opened again after 好的, the notice must not return; the 500 ms idle gives it time to
        // appear if it would.
        open(null)
        idle(500)
        assertFalse(shows("热词库已更新"))
    }
}
