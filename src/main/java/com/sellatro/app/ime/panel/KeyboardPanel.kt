/*
 * Assembles the input-method panel and keeps its UI state in remembered MutableStates. The same
 * state objects go to KeyboardContent, the hardware-key sink and the voice helper, so all of them
 * read and write one copy. Process-wide hooks (pinyin bridge, hardware keyboard, voice hot key,
 * skin and preference listeners) are registered in DisposableEffects, whose returned objects are
 * disposed when the panel leaves composition. Each composition picks one view: either the
 * hardware-keyboard strip alone, or the full panel. The full panel has an optional phrase-edit
 * row, the top slot, and a body that is the clipboard panel, the voice panel or the keys, with a
 * height overlay possibly on top.
 */
package com.sellatro.app.ime.panel

import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.sellatro.app.ime.HardKeyboard
import com.sellatro.app.ime.HardVoiceKey
import com.sellatro.app.ime.SkinPref
import com.sellatro.app.ime.skinBgResId
import com.sellatro.app.ime.themeForMode
import com.sellatro.app.MainActivity
import com.sellatro.app.core.Haptics
import com.sellatro.app.core.KeySound
import com.sellatro.app.core.TextEditor
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.CandFontPref
import com.sellatro.app.store.Entitlement
import com.sellatro.app.store.KeyboardHeightPref
import com.sellatro.app.store.PinyinLayoutPref
import com.sellatro.app.store.QuickPhrase
import com.sellatro.app.store.QuickPhraseStore
import com.sellatro.app.store.SplitPref
import com.sellatro.app.store.prefs
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.theme.HarmonyKeyText
import com.sellatro.app.voice.VState
import com.sellatro.app.voice.VoiceController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 英文纠错词表（assets）。 */
private const val EN_WORDS = "en_words.txt"

/**
 * 键盘面板：顶栏（输入中显示拼音与候选，否则品牌与会员徽章）和键盘区。挂上物理键盘、
 * 语音热键与拼音桥接，随皮肤与键盘设置变化重绘，离开组合时一并卸下。
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun KeyboardPanel(
    voice: VoiceController,
    onShowIme: () -> Unit,
    onHideIme: () -> Unit,
    onSetNavBarColor: (Int, Boolean) -> Unit,
    editorAction: Int,
    latinOnly: Boolean,
    hostPackage: String,
    editorEpoch: Int,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The pinyin state is bound to the panel's coroutine scope. Effects keyed on it rerun if a
    // different instance is returned.
    val pinyin = rememberPinyinState(scope)
    val systemDark = isSystemInDarkTheme()
    // The skin mode is read once here. After that, only the skin listener below updates it, from
    // the same pref and entitlement inputs.
    val skin = remember { mutableStateOf(SkinPref.effectiveMode(ctx, Entitlement.isPro(ctx), Entitlement.isUltra(ctx))) }
    val theme = themeForMode(skin.value, systemDark)
    val mode = remember { mutableStateOf(VMode.PINYIN) }
    val pinyinLayout = remember { mutableStateOf(PinyinLayoutPref.get(ctx)) }
    val heightScale = remember { mutableStateOf(KeyboardHeightPref.get(ctx)) }
    val splitLetters = remember { mutableStateOf(SplitPref.splitLetters(ctx)) }
    val heightAdjusting = remember { mutableStateOf(false) }
    val editingPhrase = remember { mutableStateOf<QuickPhrase?>(null) }
    val phrasesOpen = remember { mutableStateOf(false) }
    val finderOpen = remember { mutableStateOf(false) }
    val editBusy = remember { mutableStateOf(false) }
    val spaceHolding = remember { mutableStateOf(false) }
    val quotaBlocked = remember { mutableStateOf(false) }
    val pickerReveal = remember { mutableStateOf(false) }
    val banner = remember { mutableStateOf("") }
    val spaceHoldSession = remember { mutableStateOf(false) }
    val holdSel = remember { mutableStateOf("none") }
    val translating = remember { mutableStateOf(false) }
    val spaceHoldNote = remember { mutableStateOf("") }
    val phraseText = remember { mutableStateOf("") }
    // This is rebuilt whenever voice changes and shares banner, quota, busy and hold-session state
    // with the panel. The DisposableEffect returns attach()'s result as its cleanup.
    val kv = remember(voice) { KeyboardVoice(ctx, voice, scope, banner, quotaBlocked, editBusy, spaceHoldSession) }
    DisposableEffect(kv) { kv.attach() }

    // 只收拉丁文的输入框直接进英文；每个新输入框会话重判一次。
    LaunchedEffect(latinOnly, editorEpoch) {
        if (latinOnly) mode.value = VMode.EN
        pinyin.clear()
        // 换了输入框就放弃没完成的常用语编辑，键盘写回新的输入框。
        if (editingPhrase.value != null) { TextEditor.endCapture(); editingPhrase.value = null }
    }
    // The nav bar takes the panel background colour. The flag passed is true for light themes.
    LaunchedEffect(theme) { onSetNavBarColor(theme.panelBg.toArgb(), !theme.dark) }
    // 英文纠错词表只读一次；读不到时纠错保持不工作。按键音也在按第一个键前预热。
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            // The corrector is shared, so a panel created later skips the read. runCatching
            // swallows a missing or unreadable asset, and load runs only on success.
            if (!EnglishCorrector.shared.ready()) runCatching {
                ctx.assets.open(EN_WORDS).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.onSuccess(EnglishCorrector.shared::load)
            // The key-sound warm-up runs on the IO dispatcher each time the panel enters
            // composition.
            KeySound.warmUp(ctx)
        }
    }

    DisposableEffect(pinyin) {
        PinyinBridge.attach(pinyin)
        PinyinBridgeDisposable(pinyin)
    }
    DisposableEffect(pinyin, voice) {
        // The sink receives the panel's own state holders, so hardware keys change the same mode,
        // layout and panel flags the UI reads.
        val sink = KeyboardPanelHardSink(voice, ctx, pinyin, heightAdjusting, editingPhrase, mode, pinyinLayout, phrasesOpen, finderOpen)
        HardKeyboard.attach(sink)
        HardSinkDisposable(sink)
    }
    // 热键与硬键盘条的话筒：空闲时开始听写，录音中则结束本段。
    val voiceToggle: () -> Unit = remember(voice) {
        {
            // Only IDLE and RECORDING act. In any other voice state the key does nothing.
            when (voice.currentState()) {
                // The task is set before start, and start gets the account token current at the
                // moment of the press.
                VState.IDLE -> { voice.setTask("dictate"); voice.start(AccountStore.token(ctx)) }
                VState.RECORDING -> voice.finishRecording()
                else -> {}
            }
        }
    }
    DisposableEffect(voice) {
        // The remembered lambda is captured once, so the attached action and the one handed to the
        // disposable are the same object.
        val action = voiceToggle
        HardVoiceKey.attach(action)
        HardVoiceKeyDisposable(action)
    }
    DisposableEffect(Unit) {
        val listener = SkinPref.listen(ctx) {
            // Entitlement is reread on every skin change, so the effective mode reflects the tier
            // at that moment.
            skin.value = SkinPref.effectiveMode(ctx, Entitlement.isPro(ctx), Entitlement.isUltra(ctx))
        }
        SkinPrefDisposable(ctx, listener)
    }
    DisposableEffect(Unit) {
        val prefs = ctx.prefs()
        // Only three keys are handled. Each one is reread through its pref helper, and any other
        // key is ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "pinyinLayout" -> pinyinLayout.value = PinyinLayoutPref.get(ctx)
                "kbHeightScale" -> heightScale.value = KeyboardHeightPref.get(ctx)
                "kb.splitLetters" -> splitLetters.value = SplitPref.splitLetters(ctx)
            }
        }
        // SharedPreferences holds listeners weakly. The disposable keeps a reference to listener,
        // which keeps it reachable while the effect is active.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        PrefsListenerDisposable(prefs, listener)
    }

    // The body height in dp is four key rows plus 40. For example, keyH 50 gives 240, the same
    // height the clipboard and voice panels use below.
    val keyH = keyHeightDp(heightScale.value)
    val viewport = KeyboardViewportGeometry.Height(heightScale.value, keyH * 4f + 40f, keyH * 4f + 40f, keyH, 0f, 0f, 0f, 1f)
    // Letter splitting is offered only at a screen width of 600 dp or more. switchLayout cycles 9
    // → 26 → 14 → 9, sends any unknown value to 9, and persists the choice.
    val content = KeyboardContent(
        lettersSplitCapable = LocalConfiguration.current.screenWidthDp >= 600, viewport = viewport, pinyin = pinyin, theme = theme,
        onSwitchIme = onShowIme,
        switchLayout = {
            val next = when (pinyinLayout.value) { "9" -> "26"; "26" -> "14"; else -> "9" }
            pinyinLayout.value = next
            PinyinLayoutPref.set(ctx, next)
        },
        voice = voice, overlayUp = false, ctx = ctx, editorAction = editorAction, nineSplit = false,
        editorEpoch = editorEpoch, pinyinLayout = pinyinLayout, mode = mode, splitLetters = splitLetters,
        editBusy = editBusy, spaceHolding = spaceHolding, quotaBlocked = quotaBlocked, editingPhrase = editingPhrase,
        pickerReveal = pickerReveal, banner = banner, spaceHoldSession = spaceHoldSession, holdSel = holdSel,
        translating = translating, spaceHoldNote = spaceHoldNote,
    )
    // 硬键盘打字时只显示底部条，除非用户要回软键盘。
    if (HardKeyboard.active && !HardKeyboard.softRequested) {
        // With a hardware keyboard active and no request for the soft one, only the strip is
        // composed. Switching language first commits raw pinyin so pending letters are not left
        // uncommitted. The soft-keyboard button sets softRequested, which turns this condition
        // false when it is next evaluated.
        HardKeyboardStrip(
            theme = theme, pinyin = pinyin, english = mode.value == VMode.EN, punctHalf = HardKeyboard.punctHalf,
            bottomInset = 0.dp,
            onToggleLang = {
                if (pinyin.typing) pinyin.commitRaw()
                mode.value = if (mode.value == VMode.EN) VMode.PINYIN else VMode.EN
            },
            onTogglePunct = { HardKeyboard.punctHalf = !HardKeyboard.punctHalf },
            onMic = voiceToggle,
            onSoftKeyboard = { HardKeyboard.softRequested = true },
        )
        // The effects registered above stay active. Nothing after this point is composed,
        // including the height overlay.
        return
    }
    // 结束编辑常用语：先上屏还在输入的拼音，保存时写回这一条，再把键盘还给输入框。
    val endPhraseEdit: (Boolean) -> Unit = { save ->
        pinyin.flushTyped()
        editingPhrase.value?.let { p -> if (save) QuickPhraseStore.update(ctx, p.id, p.title, TextEditor.captureText()) }
        TextEditor.endCapture()
        editingPhrase.value = null
    }
    // The outer Box lets the skin image fill the space behind the column and the height overlay
    // cover it, both through matchParentSize.
    Box {
    // 图片皮肤：它的 skin_bg_* 画在面板底下，半透明的面板色叠在上面。
    remember(skin.value) { skinBgResId(ctx, skin.value) }?.let {
        // The resource id is looked up again only when skin changes. A null id means no image is
        // drawn.
        Image(painterResource(it), null, Modifier.matchParentSize().testTag("skin-bg"), contentScale = ContentScale.Crop)
    }
    Column(Modifier.fillMaxWidth().background(theme.panelBg).testTag("keyboard-panel")) {
        // This row shows only while a phrase is being edited. Its text comes from the capture
        // callback set when editing starts. Cancel ends editing without saving. Done flushes
        // pending pinyin first and then saves the captured text.
        if (editingPhrase.value != null) Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            HarmonyKeyText(phraseText.value, color = theme.ink, fontSize = 15.sp, maxLines = 2, modifier = Modifier.weight(1f).testTag("phrase-edit"))
            HarmonyKeyText("取消", color = theme.sub, fontSize = 15.sp, modifier = Modifier.clickable { endPhraseEdit(false) }.padding(8.dp))
            HarmonyKeyText("完成", color = theme.brandInk, fontSize = 15.sp, modifier = Modifier.clickable { endPhraseEdit(true) }.padding(8.dp).testTag("phrase-save"))
        }
        // The fixed height and zIndex 1 make the top slot draw over the body. The branches are
        // checked in order, so the numbers-page punctuation row wins only while nothing is typed.
        Box(Modifier.fillMaxWidth().height(TOP_SLOT_DP.dp).zIndex(1f).padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
            // 数字页没有输入时：常驻标点行，金额胶囊叠在右上角。
            if (pinyin.keyboardPage == KeyboardPage.NUMBERS && !pinyin.typing) {
                AppleQuickPunctuationBar(pinyin, theme)
                if (pinyin.numUpperHint.isNotEmpty()) AppleNumberHintCapsule(pinyin, theme)
            } else if (pinyin.typing || pinyin.assocShown) {
                // This branch shows while typing, or while association candidates are shown with
                // nothing typed.
                Column {
                    HarmonyKeyText(pinyin.preview, color = theme.sub, fontSize = 13.sp, maxLines = 1, modifier = Modifier.testTag("pinyin-preview"))
                    LazyRow {
                        // Only the first 60 candidates are listed. The first one is tinted with
                        // brand ink, and the font size is reread from CandFontPref for each item.
                        itemsIndexed(pinyin.candidates.take(60)) { i, c ->
                            HarmonyKeyText(c.text, color = if (i == 0) theme.brandInk else theme.ink, fontSize = CandFontPref.size(ctx).sp, maxLines = 1,
                                modifier = Modifier.clickable(onClick = CommitCandidate(ctx, pinyin, c))
                                    .padding(horizontal = 10.dp, vertical = 4.dp).testTag("cand-$i"))
                        }
                    }
                }
            } else if (pinyin.numUpperHint.isNotEmpty()) {
                // A number hint shown outside the numbers page, with nothing typed, appears alone
                // in the slot.
                AppleNumberHintCapsule(pinyin, theme)
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // 品牌块：短点打开 App。
                    BrandBlock(theme, Modifier.weight(1f)) {
                        ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    VoiceTopItems(banner)
                    // 模式切换：LOGO 下拉进剪贴板；EN 下拉调高度或收起键盘；拼 下拉选九宫格或全键盘并记住。
                    SegTabs(theme, mode.value, onTap = { mode.value = it; phrasesOpen.value = false }) { m ->
                        when (m) {
                            VMode.VOICE -> listOf("剪贴板" to { phrasesOpen.value = true })
                            VMode.EN -> listOf("高度调整" to { heightAdjusting.value = true }, "折叠键盘" to onHideIme)
                            // For PINYIN, picking a layout also sets the mode back to PINYIN and
                            // persists the layout, the same way switchLayout does.
                            VMode.PINYIN -> listOf("九宫格" to "9", "全键盘" to "26").map { (label, v) ->
                                label to { mode.value = VMode.PINYIN; pinyinLayout.value = v; PinyinLayoutPref.set(ctx, v) }
                            }
                        }
                    }
                    // Each tap toggles the clipboard panel, which replaces the body below while it
                    // is open.
                    ClipboardNativeSymbol("doc.on.clipboard", 13f, "medium", theme.ink, "剪贴板",
                        Modifier.clickable { phrasesOpen.value = !phrasesOpen.value }.padding(horizontal = 12.dp).testTag("open-clips"))
                    // 会员徽章：点开 App 的升级页。
                    KeyboardMembershipBadge(Entitlement.tier(ctx), theme.dark, compact = true, onUpgrade = {
                        ctx.startActivity(Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, AppRoute.Upgrade.path)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    })
                }
            }
        }
        // The body has a fixed priority: clipboard panel first, then the voice panel, then the
        // keys. Choosing a phrase to edit starts capturing keyboard input into phraseText and
        // closes the clipboard panel.
        if (phrasesOpen.value) ClipboardPanel(theme, onEditPhrase = { p ->
            editingPhrase.value = p
            TextEditor.beginCapture(p.text) { phraseText.value = it }
            phrasesOpen.value = false
        }, onClose = { phrasesOpen.value = false }, modifier = Modifier.fillMaxWidth().height((keyH * 4 + 40).dp))
        else if (mode.value == VMode.VOICE) VoicePanel(kv, theme, keyH * 4f + 40f, pickerReveal)
        else Box { content(Modifier.fillMaxWidth()); SpaceHoldLayer(kv, theme, spaceHolding, spaceHoldSession, holdSel, translating, spaceHoldNote) }
    }
    // 调整键盘高度：拖动时面板跟着变，确定才写进设置，取消回到原高度。
    if (heightAdjusting.value) AppleHeightOverlay(original = KeyboardHeightPref.get(ctx), onSettle = { heightScale.value = it },
        onFinish = { KeyboardHeightPref.set(ctx, it); heightScale.value = KeyboardHeightPref.get(ctx); heightAdjusting.value = false },
        tick = { Haptics.keyTap(ctx) }, modifier = Modifier.matchParentSize().testTag("height-overlay"))
    }
}
