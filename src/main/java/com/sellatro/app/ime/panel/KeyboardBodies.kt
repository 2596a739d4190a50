package com.sellatro.app.ime.panel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.HarmonyKeyText
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

private val QWERTY = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
private val T9_LABELS = listOf("1" to "分词", "2" to "ABC", "3" to "DEF", "4" to "GHI", "5" to "JKL", "6" to "MNO",
    "7" to "PQRS", "8" to "TUV", "9" to "WXYZ")

/** 26 键全键盘（中文拼音或英文）。 */
@Composable
internal fun FullKeyboardBody(
    state: PinyinState,
    theme: KbTheme,
    shifted: Boolean,
    english: Boolean,
    onLetter: (Char) -> Unit,
    onNum: (String) -> Unit,
    onReplaceEnglish: (String, String, Int) -> Unit,
    onReplaceEnglishInitial: (String, String, Int) -> Unit,
    onShift: () -> Unit,
    onBackspace: (Int) -> Unit,
    del: DelSwipe,
    onSpace: () -> Unit,
    onEnter: () -> Unit,
    onEnglishSymbol: (String) -> Unit,
    onNum123: () -> Unit,
    onSwitchIme: () -> Unit,
    onLang: () -> Unit,
    onVoice: () -> Unit,
    spaceHoldStartAllowed: () -> Boolean,
    onSpaceHoldInterrupted: () -> Unit,
    onVoiceHoldSel: (String?) -> Unit,
    onVoiceHoldRelease: (String?, Long) -> Unit,
    modifier: Modifier,
    langSlide: Boolean,
    swipeKeys: SwipeKeys? = null,
    onSwipe: (List<GestureDecoder.Point>, Map<String, GestureDecoder.Key>) -> Unit = { _, _ -> },
) {
    val layer = if (swipeKeys != null) Modifier.swipeLayer(swipeKeys, false, theme.brandInk, onSwipe) else Modifier
    // The letter keys' bubble and case panel, drawn over the rows at the pressed key.
    val bubble = remember { mutableStateOf<KeyBubble?>(null) }
    val body = remember { mutableStateOf<LayoutCoordinates?>(null) }
    Box(Modifier.onGloballyPositioned { body.value = it }) {
    Column(modifier.padding(horizontal = 3.dp).then(layer), verticalArrangement = Arrangement.SpaceEvenly) {
        QWERTY.forEachIndexed { r, row ->
            Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.Center) {
                if (r == 1) Spacer(Modifier.weight(0.5f))
                if (r == 2) FuncKey(theme, Modifier.weight(1.5f).testTag("key-shift"), onTap = onShift,
                    content = { BarLabel(if (shifted) "⇧" else "⇪", theme.cardInk) })
                row.forEachIndexed { i, ch ->
                    val label = if (shifted) ch.uppercase() else ch.toString()
                    LetterKey(theme, ch, label, english, Modifier.weight(1f).swipeKey(swipeKeys, ch.toString()),
                        LetterCasePolicy.panelShift(r, i, row.length), bubble, body, { state.revision }, { onLetter(ch) }, onReplaceEnglish)
                }
                if (r == 1) Spacer(Modifier.weight(0.5f))
                if (r == 2) DeleteKey(theme, Modifier.weight(1.5f), onBackspace, del)
            }
        }
        Row(Modifier.fillMaxWidth().weight(1f)) {
            FuncKey(theme, Modifier.weight(1.3f).testTag("key-123"), onTap = onNum123, content = { BarLabel("123", theme.cardInk) })
            HarmonyLanguageKey(theme, Modifier.weight(1.2f).testTag("key-lang"), english = english, locked = false, nine = false,
                onTap = onLang, onPicker = onSwitchIme)
            SpaceKey(theme, Modifier.weight(4.5f), onTap = onSpace, label = if (english) "English" else "拼音",
                onVoiceSelection = { onVoiceHoldSel(it) }, onVoiceRelease = { s, ms -> onVoiceHoldRelease(s, ms) },
                onSpaceHoldStart = spaceHoldStartAllowed, onSpaceHoldInterrupted = onSpaceHoldInterrupted)
            CharKey(theme, if (english) "." else "。", Modifier.weight(1f), "key-period") {
                if (english) onEnglishSymbol(".") else onNum("。")
            }
            EnterKey(theme, Modifier.weight(1.8f), onEnter)
        }
    }
    bubble.value?.let { KeyBubbleView(theme, it) }
    }
}

/** 九宫格拼音。 */
@Composable
internal fun NineGridBody(
    state: PinyinState,
    theme: KbTheme,
    onDigit: (String) -> Unit,
    onPunct: (String) -> Unit,
    onSymbols: () -> Unit,
    onNums: () -> Unit,
    onBackspace: (Int) -> Unit,
    del: DelSwipe,
    onSpace: () -> Unit,
    onEnter: () -> Unit,
    onPeriod: () -> Unit,
    onLang: () -> Unit,
    onSwitchIme: () -> Unit,
    onVoice: () -> Unit,
    spaceHoldStartAllowed: () -> Boolean,
    onSpaceHoldInterrupted: () -> Unit,
    onVoiceHoldSel: (String?) -> Unit,
    onVoiceHoldRelease: (String?, Long) -> Unit,
    modifier: Modifier,
    langSlide: Boolean,
    swipeKeys: SwipeKeys?,
    onSwipe: (List<GestureDecoder.Point>, Map<String, GestureDecoder.Key>) -> Unit,
) {
    BoxWithConstraints(modifier.padding(horizontal = 3.dp)) {
        val keyH = (maxHeight.value / 4f).toInt()
        val layer = if (swipeKeys != null) Modifier.swipeLayer(swipeKeys, true, theme.brandInk, onSwipe) else Modifier
        Column(Modifier.fillMaxSize().then(layer)) {
            for (r in 0..2) Row(Modifier.fillMaxWidth().weight(1f)) {
                val punct = listOf("，", "。", "？")[r]
                if (state.t9Heads.isEmpty()) CharKey(theme, punct, Modifier.weight(1f), "key-punct-$r") { onPunct(punct) }
                else Spacer(Modifier.weight(1f))
                for (c in 0..2) {
                    val (digit, label) = T9_LABELS[r * 3 + c]
                    HarmonyT9DigitKey(state, theme, digit, label, keyH,
                        modifier = Modifier.weight(1f).padding(3.dp).swipeKey(swipeKeys, digit))
                }
                when (r) {
                    0 -> DeleteKey(theme, Modifier.weight(1f), onBackspace, del)
                    1 -> FuncKey(theme, Modifier.weight(1f).testTag("key-newline"), onTap = onPeriod, content = { BarLabel("换行", theme.cardInk) })
                    else -> CharKey(theme, "！", Modifier.weight(1f), "key-punct-excl") { onPunct("！") }
                }
            }
            Row(Modifier.fillMaxWidth().weight(1f)) {
                FuncKey(theme, Modifier.weight(1f).testTag("key-sym"), onTap = onSymbols, content = { BarLabel(symbolsKeyLabel(theme), theme.cardInk) })
                FuncKey(theme, Modifier.weight(1f).testTag("key-123"), onTap = onNums, content = { BarLabel("123", theme.cardInk) })
                SpaceKey(theme, Modifier.weight(2f), onTap = onSpace, onMinorTap = { onDigit("0") },
                    onVoiceSelection = { onVoiceHoldSel(it) }, onVoiceRelease = { s, ms -> onVoiceHoldRelease(s, ms) },
                    onSpaceHoldStart = spaceHoldStartAllowed, onSpaceHoldInterrupted = onSpaceHoldInterrupted)
                HarmonyLanguageKey(theme, Modifier.weight(1f).testTag("key-lang"), english = false, locked = false, nine = true,
                    onTap = onLang, onPicker = onSwitchIme)
                EnterKey(theme, Modifier.weight(1f), onEnter)
            }
        }
        // 输入中左列（标点列）换成可滚动的首音节，点选一个只留以它开头的候选。
        if (state.t9Heads.isNotEmpty()) LazyColumn(Modifier.width(maxWidth / 5).height(maxHeight * 0.75f)) {
            items(state.t9Heads) { h -> CharKey(theme, h, Modifier.height(keyH.dp), "t9-head-$h") { state.selectT9Head(h) } }
        }
    }
}

/** 数字页：九宫格数字、常用符号、字母/符号切换。 */
@Composable
fun NumberBody(
    theme: KbTheme,
    onNumber: (String) -> Unit,
    onSymbols: () -> Unit,
    onLetters: () -> Unit,
    onBackspace: (Int) -> Unit,
    onNewline: () -> Unit,
    onEnter: () -> Unit,
    modifier: Modifier,
    is9: Boolean,
    onSwitchLayout: () -> Unit,
) {
    BoxWithConstraints(modifier.padding(horizontal = 3.dp)) {
        val unit = maxWidth.value / 10f
        Column(Modifier.fillMaxSize()) {
            for (row in listOf("123", "456", "789")) Row(Modifier.fillMaxWidth().weight(1f)) {
                val side = listOf("+", "-", "*")[row[0].digitToInt() / 3]
                CharKey(theme, side, Modifier.weight(1f), "key-num-$side") { onNumber(side) }
                for (d in row) CharKey(theme, d.toString(), Modifier.weight(1.2f), "key-num-$d") { onNumber(d.toString()) }
                CharKey(theme, listOf("/", ":", "@")[row[0].digitToInt() / 3], Modifier.weight(1f), "key-num-side-$row") {
                    onNumber(listOf("/", ":", "@")[row[0].digitToInt() / 3])
                }
            }
            Row(Modifier.fillMaxWidth().weight(1f)) {
                NumberBodyRowOne(theme, unit, onSymbols, onBackspace, onNumber)
            }
            Row(Modifier.fillMaxWidth().weight(1f)) {
                NumberBodyRowTwo(theme, unit, onLetters, { onNumber("0") }, onNumber, onEnter)
            }
        }
    }
}

private val SYMBOL_CATS = linkedMapOf(
    "zh" to listOf("，", "。", "？", "！", "、", "：", "；", "“", "”", "（", "）", "《", "》", "…", "—", "·"),
    "en" to listOf(",", ".", "?", "!", ":", ";", "\"", "'", "(", ")", "[", "]", "{", "}", "<", ">"),
    "math" to listOf("+", "-", "×", "÷", "=", "%", "‰", "°", "√", "π", "∞", "≈", "≠", "≤", "≥", "±"),
    "web" to listOf("@", "#", "&", "_", "/", "\\", "|", "~", "^", "$", "¥", "€", "£", "*", "`", "."),
)

/** 符号页：按类别分组的符号格子。 */
@Composable
internal fun SymbolBody(
    theme: KbTheme,
    is9: Boolean,
    initialCat: String,
    onCat: (String) -> Unit,
    onSymbol: (String) -> Unit,
    onNumbers: () -> Unit,
    onBackspace: (Int) -> Unit,
    del: DelSwipe,
    onLetters: () -> Unit,
    onEmoji: () -> Unit,
    modifier: Modifier,
) {
    val cat = remember(initialCat) { mutableStateOf(initialCat.takeIf { it in SYMBOL_CATS } ?: "zh") }
    Column(modifier.padding(horizontal = 3.dp)) {
        Row(Modifier.fillMaxWidth().height(36.dp)) {
            for (k in SYMBOL_CATS.keys) {
                Box(Modifier.weight(1f).clickable { cat.value = k; onCat(k) }.testTag("sym-cat-$k"), contentAlignment = Alignment.Center) {
                    HarmonyKeyText(k, color = if (k == cat.value) theme.brandInk else theme.sub, fontSize = 14.sp)
                }
            }
        }
        SYMBOL_CATS.getValue(cat.value).chunked(8).forEach { row ->
            Row(Modifier.fillMaxWidth().weight(1f)) {
                for (s in row) SymbolKey(theme, s, Modifier.weight(1f), onSymbol)
            }
        }
        Row(Modifier.fillMaxWidth().weight(1f)) {
            FuncKey(theme, Modifier.weight(1f).testTag("key-abc"), onTap = onLetters, content = { BarLabel("返回", theme.cardInk) })
            FuncKey(theme, Modifier.weight(1f), onTap = onNumbers, content = { BarLabel("123", theme.cardInk) })
            FuncKey(theme, Modifier.weight(1f).testTag("key-emoji"), onTap = onEmoji, content = { BarLabel("☺", theme.cardInk) })
            DeleteKey(theme, Modifier.weight(1f), onBackspace, del)
        }
    }
}

/** 表情页：表情格子与底栏。 */
@Composable
fun EmojiBody(
    theme: KbTheme,
    onEmoji: (String) -> Unit,
    onLetters: () -> Unit,
    onSymbols: () -> Unit,
    onBackspace: (Int) -> Unit,
    onSpace: () -> Unit,
    onEnter: () -> Unit,
    modifier: Modifier,
) {
    Column(modifier) {
        LazyVerticalGrid(GridCells.Fixed(8), Modifier.fillMaxWidth().weight(1f)) {
            items(EMOJI_ITEMS) { e ->
                Box(Modifier.height(40.dp).clickable { onEmoji(e.emoji) }.testTag("emoji-${e.emoji}"), contentAlignment = Alignment.Center) {
                    HarmonyKeyText(e.emoji, fontSize = 24.sp)
                }
            }
        }
        Row(Modifier.fillMaxWidth().height(44.dp)) {
            FuncKey(theme, Modifier.weight(1f).testTag("key-abc"), onTap = onLetters, content = { BarLabel("返回", theme.cardInk) })
            FuncKey(theme, Modifier.weight(1f), onTap = onSymbols, content = { BarLabel(symbolsKeyLabel(theme), theme.cardInk) })
            SpaceKey(theme, Modifier.weight(3f), onTap = onSpace)
            FuncKey(theme, Modifier.weight(1f), onTap = { onBackspace(1) }, content = { BarLabel(backspaceKeyLabel(theme), theme.cardInk) })
            EnterKey(theme, Modifier.weight(1f), onEnter)
        }
    }
}

private val DUAL14_HINTS = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "/", "(", ")")

/** 14 键双字母键盘：按当前面板高度取几何，交给 [PictureDual14KeyboardBody] 绘制。 */
@Composable
fun PictureDual14Keyboard(
    state: PinyinState,
    theme: KbTheme,
    modifier: Modifier,
    onNumbers: () -> Unit,
    onSymbols: () -> Unit,
    onBackspace: (Int) -> Unit,
    onEnter: () -> Unit,
    onSwitchIme: () -> Unit,
    onLang: () -> Unit,
    spaceHoldStartAllowed: (() -> Boolean)?,
    onSpaceHoldInterrupted: () -> Unit,
    onVoiceHoldSel: (String?) -> Unit,
    onVoiceHoldRelease: (String?, Long) -> Unit,
) {
    val locked = remember { mutableStateOf(false) }
    BoxWithConstraints(modifier.padding(horizontal = 3.dp)) {
        val geometry = PictureKeyboardMetrics.dual14(maxHeight.value)
        PictureDual14KeyboardBody(
            geometry = geometry,
            rowW = maxWidth.value,
            theme = theme,
            labels = PictureDual14Decoder.groups.map { it.uppercase() },
            hints = DUAL14_HINTS,
            state = state,
            onBackspace = onBackspace,
            onSymbols = onSymbols,
            onNumbers = onNumbers,
            onVoiceHoldSel = { onVoiceHoldSel(it) },
            onVoiceHoldRelease = { s, ms -> onVoiceHoldRelease(s, ms) },
            onSpaceHoldStart = { spaceHoldStartAllowed?.invoke() ?: false },
            onSpaceHoldInterrupted = onSpaceHoldInterrupted,
            onToggleChinese = onLang,
            onSwitchIme = onSwitchIme,
            onEnter = onEnter,
            locked = locked,
            shiftPoints = geometry.key * 0.36f,
        )()
    }
}
