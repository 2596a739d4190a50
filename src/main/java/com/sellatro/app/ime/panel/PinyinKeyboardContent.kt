/*
 * Draws the keyboard panel of a pinyin input method and routes its key presses. PinyinKeyboard
 * copies the layout and language mode into PinyinState and keeps the panel's shared UI state:
 * Shift, symbol category, panel and delete-key coordinates, and the delete-arm label. It also sets
 * up swipe decoding and hands everything to PinyinKeyboardContent, which picks a body by page and
 * layout. Key callbacks go through the small helpers at the end, which act on the pinyin buffer
 * first and fall back to host text through TextEditor.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.sellatro.app.store.SwipeTypingPref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

import com.sellatro.app.core.TextEditor
import com.sellatro.app.ime.KbTheme

/**
 * Picks the body by layer, and on the letter page by layout and mode: "9" in English gets the full
 * keyboard, "14" in Chinese the dual 14-key keyboard, "9" in Chinese the nine-grid, and all else
 * (including "14" in English) the full keyboard.
 */
@Composable
private fun PinyinKeyboardContent(
    modifier: Modifier,
    surface: HarmonySurfaceSpec,
    panelCoords: MutableState<LayoutCoordinates?>,
    layer: KeyboardPage,
    theme: KbTheme,
    layout: String,
    english: Boolean,
    state: PinyinState,
    editorAction: Int,
    onSwitchLayout: () -> Unit,
    onToggleChinese: () -> Unit,
    onSwitchIme: () -> Unit,
    onVoice: () -> Unit,
    onSpaceHoldStart: (() -> Boolean)?,
    onSpaceHoldInterrupted: () -> Unit,
    onVoiceHoldSel: (String?) -> Unit,
    onVoiceHoldRelease: (String?, Long) -> Unit,
    splitLetters: Boolean,
    splitNine: Boolean,
    swipeKeys: SwipeKeys,
    onSwipe: (List<GestureDecoder.Point>, Map<String, GestureDecoder.Key>) -> Unit,
    symCat: MutableState<String?>,
    shifted: MutableState<Boolean>,
    swipeOn: Boolean,
    delKey: MutableState<LayoutCoordinates?>,
    delArm: MutableState<String>,
) {
    // Reads Shift when the key is pressed rather than at composition, so the one-shot reset inside
    // onLetter takes effect on the next key.
    val onLetterKey: (Char) -> Unit = { content ->
        onLetter(english, state, shifted, content)
    }
    val onNumberKey: (String) -> Unit = { text -> state.onNumberKey(text) }
    // The token is passed through so PinyinState can tell which typed span the case change belongs
    // to.
    val onReplaceEnglish: (String, String, Int) -> Unit = { oldText, newText, token ->
        state.replaceEnglishCase(oldText, newText, token)
    }
    val onReplaceEnglishInitial: (String, String, Int) -> Unit = { oldInitial, initial, token ->
        state.replaceEnglishSuperscript(oldInitial, initial, token)
    }
    // Language key handler shared by every letter-page body; it drops a pending Shift before
    // switching mode.
    val onLower: () -> Unit = { toggleLanguageLower(onToggleChinese, shifted) }
    // Delete-key swipe: the pinyin buffer goes first (restored by typing its keys again), then the
    // host text; the up/down arm is shown by the pill below.
    val del = remember(state) {
        // Keyed on state so a new PinyinState gets a fresh swipe handler. When state.backspace()
        // succeeds, the unit is the removed tail: before "nihao", after "niha" gives "o". The
        // non-null composingBefore marks it as a buffer unit. Otherwise the host character
        // captured by TextEditor becomes the unit, and null comes back if nothing was captured.
        // The "clear" arm wipes buffer and host text; any other armed value restores what was
        // cleared.
        DelSwipe(
            removeOne = {
                val before = state.buffer
                if (state.backspace()) DelUnit(before.removePrefix(state.buffer), before)
                else { state.onHostBackspace(); TextEditor.backspaceCaptured()?.let { DelUnit(it, null) } }
            },
            restoreOne = { u -> if (u.composingBefore != null) u.text.forEach(state::append) else TextEditor.insertText(u.text) },
            onArm = { arm, at -> delArm.value = arm; delKey.value = at },
            onCommit = { arm -> if (arm == "clear") { state.clear(); state.onHostBackspace(0); TextEditor.clearAllCaptured() } else TextEditor.restoreCleared() },
        )
    }
    // Space-hold (voice) may start only with an empty buffer; a null callback counts as not
    // allowed, so typing a space still works while composing.
    val spaceStartAllowed: () -> Boolean = {
        state.buffer.isEmpty() && (onSpaceHoldStart?.invoke() ?: false)
    }
    // The recorded panel coordinates are the reference frame for placing the delete-arm pill
    // below.
    Box(
        modifier = modifier
            // A see-through skin colour (a picture skin) leaves the key area to its picture.
            .background(if (theme.panelBg.alpha < 1f) Color.Transparent else surface.body)
            .onGloballyPositioned { panelCoords.value = it },
        contentAlignment = Alignment.TopStart,
    ) {
        val fillModifier = Modifier.fillMaxSize()
        when (layer) {
            // With no category chosen yet, the symbol page opens on "en" or "zh" to match the
            // current mode.
            KeyboardPage.SYMBOLS -> SymbolBody(
                theme = theme,
                is9 = layout == "9",
                initialCat = symCat.value ?: if (english) "en" else "zh",
                onCat = { symCat.value = it },
                onSymbol = onNumberKey,
                onNumbers = { goLayer(state, english, symCat, KeyboardPage.NUMBERS) },
                onBackspace = { onBackspace(state, it) },
                del = del,
                onLetters = { goLayer(state, english, symCat, KeyboardPage.LETTERS) },
                onEmoji = { goLayer(state, english, symCat, KeyboardPage.EMOJI) },
                modifier = fillModifier,
            )
            KeyboardPage.EMOJI -> EmojiBody(
                theme = theme,
                onEmoji = { state.commitEmoji(it) },
                onLetters = { goLayer(state, english, symCat, KeyboardPage.LETTERS) },
                onSymbols = { goLayer(state, english, symCat, KeyboardPage.SYMBOLS) },
                onBackspace = { onBackspace(state, it) },
                onSpace = { TextEditor.insertText(" ") },
                onEnter = { onEnter(state, editorAction) },
                modifier = fillModifier,
            )
            KeyboardPage.NUMBERS -> NumberBody(
                theme = theme,
                onNumber = onNumberKey,
                onSymbols = { goLayer(state, english, symCat, KeyboardPage.SYMBOLS) },
                onLetters = { goLayer(state, english, symCat, KeyboardPage.LETTERS) },
                onBackspace = { onBackspace(state, it) },
                onNewline = { state.onNumberKey("\n") },
                onEnter = { onEnter(state, editorAction) },
                modifier = fillModifier,
                is9 = layout == "9",
                onSwitchLayout = onSwitchLayout,
            )
            KeyboardPage.LETTERS -> when {
            // The nine-grid layout has no English form, so English here gets the full keyboard,
            // with its symbols sent to onEnglishSymbol instead of the number-key path.
            layout == "9" && english -> {
                val shiftedValue = shifted.value
                FullKeyboardBody(
                    state = state,
                    theme = theme,
                    shifted = shiftedValue,
                    english = true,
                    onLetter = onLetterKey,
                    onNum = onNumberKey,
                    onReplaceEnglish = onReplaceEnglish,
                    onReplaceEnglishInitial = onReplaceEnglishInitial,
                    onShift = { onShift(english, state, onToggleChinese, shifted) },
                    onBackspace = { onBackspace(state, it) },
                    del = del,
                    onSpace = { state.commitFirstOrSpace() },
                    onEnter = { onEnter(state, editorAction) },
                    onEnglishSymbol = { symbol -> state.onEnglishSymbol(symbol) },
                    onNum123 = { goLayer(state, english, symCat, KeyboardPage.NUMBERS) },
                    onSwitchIme = onSwitchIme,
                    onLang = onLower,
                    onVoice = onVoice,
                    spaceHoldStartAllowed = spaceStartAllowed,
                    onSpaceHoldInterrupted = onSpaceHoldInterrupted,
                    onVoiceHoldSel = onVoiceHoldSel,
                    onVoiceHoldRelease = onVoiceHoldRelease,
                    modifier = fillModifier,
                    langSlide = splitLetters,
                )
            }
            // This body gets onSpaceHoldStart as given, without the empty-buffer check that the
            // other bodies get through spaceStartAllowed.
            layout == "14" && !english -> PictureDual14Keyboard(
                state = state,
                theme = theme,
                modifier = fillModifier,
                onNumbers = { goLayer(state, english, symCat, KeyboardPage.NUMBERS) },
                onSymbols = { goLayer(state, english, symCat, KeyboardPage.SYMBOLS) },
                onBackspace = { onBackspace(state, it) },
                onEnter = { onEnter(state, editorAction) },
                onSwitchIme = onSwitchIme,
                onLang = onLower,
                spaceHoldStartAllowed = onSpaceHoldStart,
                onSpaceHoldInterrupted = onSpaceHoldInterrupted,
                onVoiceHoldSel = onVoiceHoldSel,
                onVoiceHoldRelease = onVoiceHoldRelease,
            )
            layout == "9" -> {
                // langSlide for the nine-grid is the inverse of splitNine: nineSplit false gives a
                // sliding language key.
                val splitNineOn = !splitNine
                // Swipe input only while no T9 head is selected
                val nineSwipe = swipeKeys.takeIf { swipeOn && state.selectedT9Head == null }
                // The period action flushes the typed input before sending the newline, so the
                // newline follows the committed text.
                NineGridBody(
                    state = state,
                    theme = theme,
                    onDigit = { state.appendT9(it) },
                    onPunct = onNumberKey,
                    onSymbols = { goLayer(state, english, symCat, KeyboardPage.SYMBOLS) },
                    onNums = { goLayer(state, english, symCat, KeyboardPage.NUMBERS) },
                    onBackspace = { onBackspace(state, it) },
                    del = del,
                    onSpace = { state.commitFirstOrSpace() },
                    onEnter = { onEnter(state, editorAction) },
                    onPeriod = {
                state.flushTyped()
                state.onNumberKey("\n")
            },
                    onLang = onLower,
                    onSwitchIme = onSwitchIme,
                    onVoice = onVoice,
                    spaceHoldStartAllowed = spaceStartAllowed,
                    onSpaceHoldInterrupted = onSpaceHoldInterrupted,
                    onVoiceHoldSel = onVoiceHoldSel,
                    onVoiceHoldRelease = onVoiceHoldRelease,
                    modifier = fillModifier,
                    langSlide = splitNineOn,
                    swipeKeys = nineSwipe,
                    onSwipe = onSwipe,
                )
            }
            else -> {
                val shiftedValue = shifted.value
                // Swipe keys are passed only when the swipe-typing preference is on; null turns
                // swiping off for this body.
                val letterSwipe = swipeKeys.takeIf { swipeOn }
                FullKeyboardBody(
                    state = state,
                    theme = theme,
                    shifted = shiftedValue,
                    english = english,
                    onLetter = onLetterKey,
                    onNum = onNumberKey,
                    onReplaceEnglish = onReplaceEnglish,
                    onReplaceEnglishInitial = onReplaceEnglishInitial,
                    onShift = { onShift(english, state, onToggleChinese, shifted) },
                    onBackspace = { onBackspace(state, it) },
                    del = del,
                    onSpace = { state.commitFirstOrSpace() },
                    onEnter = { onEnter(state, editorAction) },
                    onEnglishSymbol = onNumberKey,
                    onNum123 = { goLayer(state, english, symCat, KeyboardPage.NUMBERS) },
                    onSwitchIme = onSwitchIme,
                    onLang = onLower,
                    onVoice = onVoice,
                    spaceHoldStartAllowed = spaceStartAllowed,
                    onSpaceHoldInterrupted = onSpaceHoldInterrupted,
                    onVoiceHoldSel = onVoiceHoldSel,
                    onVoiceHoldRelease = onVoiceHoldRelease,
                    modifier = fillModifier,
                    langSlide = splitLetters,
                    swipeKeys = letterSwipe,
                    onSwipe = onSwipe,
                )
            }
            }
        }
    // Both coordinates are read from state on each composition, so the pill follows the delete key
    // and disappears once delArm is reset to empty.
    val delCoords = delKey.value
    val panelLayout = panelCoords.value
    // Overlay the delete-arm pill on the delete key while it is armed
    if (delArm.value.isNotEmpty() && delCoords != null && panelLayout != null &&
            delCoords.isAttached && panelLayout.isAttached) {
        // Converts the delete key's top-left corner into panel-local coordinates so the pill lines
        // up with the key inside the Box.
        val pos = panelLayout.localPositionOf(delCoords, Offset.Zero)
        DelArmPill(delArm.value, pos, delCoords.size.width, delCoords.size.height)
    }
    }
}

/** 滑行词表（assets）：英文与纠错词表同一份，拼音与九宫格各一份。 */
private const val EN_GESTURE_ASSET = "en_words.txt"
/**
 * Separate word lists for full-keyboard pinyin and for nine-grid swipes; the decoder chosen in
 * onSwipe decides which one loads.
 */
private const val PINYIN_GESTURE_ASSET = "gesture_pinyin.txt"
private const val T9_GESTURE_ASSET = "gesture_t9.txt"

/**
 * 键盘区：按布局、中英模式与页面把状态交给 [PinyinKeyboardContent]，并提供按键的 surface。
 */
@Composable
fun PinyinKeyboard(
    pinyin: PinyinState,
    theme: KbTheme,
    useCustSky: String,
    inEnglish: Boolean,
    onSwitchIme: () -> Unit,
    onSwitchMode: () -> Unit,
    onSwitchPinyinLayout: () -> Unit,
    onMic: () -> Unit,
    onSpaceHoldStart: () -> Boolean,
    onSpaceHoldEnd: () -> Unit,
    onSpaceHoldSlide: (String) -> Unit,
    onSpaceHoldCommit: (String, Long) -> Unit,
    editorAction: Int,
    modifier: Modifier,
    nineSplit: Boolean,
    splitLetters: Boolean,
    keyHeightDp: Int,
    editorEpoch: Int,
) {
    // 布局与模式每次变化都同步进打字状态：14 键只在中文下生效，九宫格英文走全键盘。
    LaunchedEffect(useCustSky, inEnglish) {
        // English mode is set first so the next two calls see the new mode; the nine-grid layout
        // turns on only for Chinese "9".
        pinyin.englishMode = inEnglish
        pinyin.switchPictureLayout(useCustSky, inEnglish)
        pinyin.switchLayout(useCustSky == "9" && !inEnglish)
    }
    // The key surface depends only on dark theme and whether the layout is nine-grid.
    val surface = HarmonyKeyboardSurface.resolve(theme.dark, useCustSky == "9")
    // These remembered holders outlive recomposition and are shared with the body composables,
    // which write them (Shift, delete-arm, coordinates).
    val panelCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val symCat = remember { mutableStateOf<String?>(null) }
    val shifted = remember { mutableStateOf(false) }
    val delKey = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val delArm = remember { mutableStateOf("") }
    val swipeKeys = remember { SwipeKeys() }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when this composable enters composition, since remember has no key; a preference
    // change takes effect only after the keyboard is composed again.
    val swipeOn = remember { SwipeTypingPref.get(ctx) }
    // 滑行输入：按布局取解码器与词表，装上当前键位后交给 finishSwipe。
    val onSwipe: (List<GestureDecoder.Point>, Map<String, GestureDecoder.Key>) -> Unit = { trace, rects ->
        val nine = useCustSky == "9" && !inEnglish
        val (asset, dec) = when {
            // English wins over layout: an English swipe on the "9" layout still uses the English
            // decoder.
            inEnglish -> EN_GESTURE_ASSET to GestureDecoder.english
            nine -> T9_GESTURE_ASSET to GestureDecoder.t9
            else -> PINYIN_GESTURE_ASSET to GestureDecoder.pinyin
        }
        dec.setKeys(rects)
        val request = pinyin.revision
        val caps = shifted.value
        scope.launch {
            // Only the first swipe loads the word list, on the IO dispatcher; gestureLoading is
            // set before the switch. A swipe arriving while a load is running skips the load and
            // goes straight to finishSwipe.
            if (!dec.loaded() && !pinyin.gestureLoading) {
                pinyin.gestureLoading = true
                withContext(Dispatchers.IO) { ensureGestureLoaded(listOf(asset to dec), pinyin, ctx.applicationContext) }
            }
            // revision and Shift were captured before the coroutine started, so they describe the
            // moment of the swipe, not the moment the load finished.
            pinyin.finishSwipe(inEnglish, nine, trace, request, caps, dec)
        }
    }
    // 换输入框时回到字母页，收起上一框的 Shift。
    LaunchedEffect(editorEpoch) { pinyin.changeKeyboardPage(KeyboardPage.LETTERS); shifted.value = false }
    // Makes the resolved surface available to every key below through LocalHarmonySurface.
    CompositionLocalProvider(LocalHarmonySurface provides surface) {
        // Panel height is four key rows plus 40dp: keyHeightDp 50 gives 240dp. Null voice-hold
        // selections reach the host as "none".
        PinyinKeyboardContent(
            modifier = modifier.height((keyHeightDp * 4 + 40).dp).testTag("pinyin-keyboard"),
            surface = surface,
            panelCoords = panelCoords,
            layer = pinyin.keyboardPage,
            theme = theme,
            layout = useCustSky,
            english = inEnglish,
            state = pinyin,
            editorAction = editorAction,
            onSwitchLayout = onSwitchPinyinLayout,
            onToggleChinese = onSwitchMode,
            onSwitchIme = onSwitchIme,
            onVoice = onMic,
            onSpaceHoldStart = onSpaceHoldStart,
            onSpaceHoldInterrupted = onSpaceHoldEnd,
            onVoiceHoldSel = { onSpaceHoldSlide(it ?: "none") },
            onVoiceHoldRelease = { sel, ms -> onSpaceHoldCommit(sel ?: "none", ms) },
            splitLetters = splitLetters,
            splitNine = nineSplit,
            swipeKeys = swipeKeys,
            onSwipe = onSwipe,
            symCat = symCat,
            shifted = shifted,
            swipeOn = swipeOn,
            delKey = delKey,
            delArm = delArm,
        )
    }
}

/** 换页：离开字母页前先上屏正在输入的内容；回到字母页时忘掉符号类别以外的状态。 */
internal fun goLayer(state: PinyinState, english: Boolean, symCat: MutableState<String?>, page: KeyboardPage) {
    // The category is set only when null, so one the user picked earlier is kept across page
    // changes.
    if (page == KeyboardPage.SYMBOLS && symCat.value == null) symCat.value = if (english) "en" else "zh"
    state.changeKeyboardPage(page)
}

/** 删除 [n] 次：先删输入缓冲，缓冲空了再删宿主文字。 */
internal fun onBackspace(state: PinyinState, n: Int) {
    // Each step deletes from the buffer while it still returns true, then from the host. n = 3
    // with buffer "ab" removes "b", "a", and one host character; n of 0 or less still deletes
    // once.
    repeat(maxOf(n, 1)) { if (!state.backspace()) { state.onHostBackspace(); TextEditor.backspace() } }
}

/** 回车：有输入时原样上屏，否则执行宿主的回车动作。 */
internal fun onEnter(state: PinyinState, editorAction: Int) {
    // While typing, Enter commits the raw buffer and sends no editor action; with nothing typed,
    // the host's action runs.
    if (state.typing) state.commitRaw() else TextEditor.sendEnter(editorAction)
}

/** 字母键：英文按 Shift 大小写进缓冲（单次 Shift 用后复位）；中文 Shift 下直接上屏大写字母。 */
internal fun onLetter(english: Boolean, state: PinyinState, shifted: MutableState<Boolean>, ch: Char) {
    // Shift is one-shot. In English, 'a' with Shift appends 'A' and clears Shift. In Chinese,
    // Shift commits 'A' straight to the host, outside the pinyin buffer.
    val up = shifted.value
    when {
        english -> state.append(if (up) ch.uppercaseChar() else ch)
        up -> state.insertRaw(ch.uppercaseChar().toString())
        else -> state.append(ch)
    }
    if (up) shifted.value = false
}

/** Shift：英文切换大小写；中文下切到英文。 */
internal fun onShift(english: Boolean, state: PinyinState, onToggleChinese: () -> Unit, shifted: MutableState<Boolean>) {
    // In English only Shift flips. In Chinese the typed input is flushed before the mode switch,
    // and the Shift value is left unchanged.
    if (english) shifted.value = !shifted.value
    else { state.flushTyped(); onToggleChinese() }
}

/** 语言键：收起 Shift 并切换中英。 */
internal fun toggleLanguageLower(onToggleChinese: () -> Unit, shifted: MutableState<Boolean>) {
    // Clears Shift before the switch so an armed Shift does not carry into the other language.
    shifted.value = false
    onToggleChinese()
}
