/*
 * Lays out a four-row picture keyboard in Compose as a callable class: the constructor captures
 * metrics, theme, label and hint lists, the shared PinyinState and the host's callbacks, and
 * invoke() emits the layout from inside a composable. Each row's weight list alternates key slots
 * and gap slots, and keys are sized by those weights. Letter and punctuation taps go to
 * PinyinState, shift flips the caller-owned locked state, and the remaining keys forward to the
 * host callbacks.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.KbTheme

/**
 * labels and hints are indexed by letter number, so each list needs an entry for the highest
 * letter number any row produces; rowW is the row width in dp and turns weights into dp for touch
 * padding.
 */
internal class PictureDual14KeyboardBody(
    private val geometry: PictureKeyboardMetrics.Dual14,
    private val rowW: Float,
    private val theme: KbTheme,
    private val labels: List<String>,
    private val hints: List<String>,
    private val state: PinyinState,
    private val onBackspace: (Int) -> Unit,
    private val onSymbols: () -> Unit,
    private val onNumbers: () -> Unit,
    private val onVoiceHoldSel: (String) -> Unit,
    private val onVoiceHoldRelease: (String, Long) -> Unit,
    private val onSpaceHoldStart: () -> Boolean,
    private val onSpaceHoldInterrupted: () -> Unit,
    private val onToggleChinese: () -> Unit,
    private val onSwitchIme: () -> Unit,
    private val onEnter: () -> Unit,
    private val locked: MutableState<Boolean>,
    private val shiftPoints: Float,
) {
    /**
     * Builds a Column of rows 0 to 3 spaced by the metrics gap; rows 0 to 2 hold letters plus
     * shift and delete, and row 3 holds the function keys.
     */
    @Composable
    operator fun invoke() {
            val rowVGap = geometry.gap.dp
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(rowVGap),
                horizontalAlignment = Alignment.Start,
            ) {
                // The same key size sets the row height in dp and, truncated to Int, the keyH
                // passed to input keys.
                val rowH = geometry.key.dp
                // Four rows of keys.
                for (r in 0..3) {
                    val widths = geometry.rows[r]
                    val totalW = widths.sum()
                    // For example, rowW 360 and weights summing to 120 give perW 3, so a key of
                    // weight 10 spans 30 dp when the Row is actually rowW wide.
                    val perW = rowW / totalW  // weight → dp
                    val hG = geometry.gap / 2f  // half of the vertical gap

                    Row(
                        Modifier.fillMaxWidth().height(rowH),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        widths.forEachIndexed { i, w ->
                            // Odd slots are gaps between keys.
                            if (i % 2 == 1) {
                                Spacer(Modifier.weight(w).fillMaxHeight())
                                // Works like continue, moving to the next slot once the gap spacer
                                // is drawn.
                                return@forEachIndexed
                            }
                            // Letter index of the key in this slot, or -1 for a function key.
                            val keyIdxLeft = i / 2
                            // Row 0 maps key k to letter k, row 1 to 5 + k, and row 2 keys 1 to 4
                            // to letters 10 to 13; for example, row 2 key 1 is letter 10 ('K').
                            // Row 2 key 0 and every row 3 key get -1.
                            val flat = when (r) {
                                0 -> keyIdxLeft
                                1 -> 5 + keyIdxLeft
                                2 -> if (keyIdxLeft in 1..4) keyIdxLeft + 9 else -1
                                else -> -1
                            }
                            val modifier = Modifier.weight(w).fillMaxHeight()
                            when {
                                flat >= 0 -> {
                                    // Offsets from 'A', so letter 0 is "A" and letter 13 is "N";
                                    // the same string names the test tag and is what appendDual14
                                    // receives.
                                    val letter = ('A' + flat).toString()
                                    // A tap appends the letter to the pinyin state, while the hint
                                    // gesture sends that letter's hint text through onNumberKey,
                                    // the same path the punctuation keys use.
                                    HarmonyInputKey(
                                        theme = theme,
                                        modifier = modifier
                                            .testTag("picture-dual14-key-$letter"),
                                        label = labels[flat],
                                        hint = hints[flat],
                                        keyH = geometry.key.toInt(),
                                        nine = false,
                                        composing = { state.typing },
                                        onTap = { state.appendDual14(letter) },
                                        onHint = { state.onNumberKey(hints[flat]) },
                                        touch = touchAt(widths, perW, r, hG, i),
                                        content = { PictureDual14KeyLabel(labels, flat, theme, geometry, letter) },
                                    )
                                }
                                // Row 2 key 0 maps to -1, so it reaches this branch instead of the
                                // letter branch. Toggling writes to the caller's MutableState, and
                                // the glyph reads that state, so the shift drawing updates with
                                // it.
                                r == 2 && i == 0 -> {
                                    // Left shift key.
                                    FuncKey(
                                        theme = theme,
                                        modifier = modifier.testTag("picture-dual14-shift"),
                                        onTap = { locked.value = !locked.value },
                                        content = {
                                            PictureDual14ShiftGlyph(
                                                geometry = geometry,
                                                theme = theme,
                                                shiftPoints = shiftPoints,
                                                locked = locked
                                            )
                                        },
                                    )
                                }
                                // Every other non-letter slot in row 2 becomes delete. Tap and
                                // hold both remove one character. The hold repeats at a 500 ms
                                // interval, and its initial delay is computed from the repeat
                                // count by SwipeBackspace.holdIntervalMs.
                                r == 2 -> {
                                    FuncKey(
                                        theme = theme,
                                        modifier = modifier.testTag("picture-dual14-delete"),
                                        onTap = { onBackspace(1) },
                                        onLongTap = { onBackspace(1) },
                                        longIntervalMs = 500L,
                                        longInitialDelayMs = { count ->
                                            SwipeBackspace.holdIntervalMs(count)
                                        },
                                        isRepeatable = true,
                                        content = {
                                            PictureFullDeleteGlyph(theme.cardInk)
                                        },
                                    )
                                }
                                else -> {
                                    // Bottom row: mode, punctuation, space, language and enter keys.
                                    when (i / 2) {
                                        // Bottom-row keys are picked by key index 0 to 6; a key
                                        // index above 6 emits no key.
                                        0 -> FuncKey(
                                            theme = theme,
                                            modifier = modifier,
                                            onTap = onSymbols,
                                            content = { symbolKeyContent(theme = theme) },
                                        )
                                        1 -> FuncKey(
                                            theme = theme,
                                            modifier = modifier,
                                            onTap = onNumbers,
                                            content = { numbersKeyContent(theme = theme) },
                                        )
                                        // Works like a letter key but commits fixed full-width
                                        // text through onNumberKey rather than appendDual14.
                                        2 -> {
                                            // Full-width comma key with "!" as its hint.
                                            HarmonyInputKey(
                                                theme = theme,
                                                modifier = modifier,
                                                label = "，",
                                                hint = "!",
                                                keyH = geometry.key.toInt(),
                                        nine = false,
                                                composing = { state.typing },
                                                onTap = { state.onNumberKey("，") },
                                                onHint = { state.onNumberKey("!") },
                                                touch = touchAt(widths, perW, r, hG, i),
                                                content = { commaKeyContent(theme = theme, label = "，") },
                                            )
                                        }
                                        // A tap commits the first candidate or a space through
                                        // commitFirstOrSpace, and the minor tap does nothing. The
                                        // voice and hold callbacks are passed through unchanged,
                                        // so the host decides what a hold does and whether it was
                                        // interrupted.
                                        3 -> SpaceKey(
                                            theme = theme,
                                            modifier = modifier,
                                            onTap = { state.commitFirstOrSpace() },
                                            onMinorTap = { },
                                            onVoiceSelection = onVoiceHoldSel,
                                            onVoiceRelease = onVoiceHoldRelease,
                                            label = "",
                                            busy = true,
                                            badge = null,
                                            onSpaceHoldStart = onSpaceHoldStart,
                                            onSpaceHoldInterrupted = onSpaceHoldInterrupted,
                                        )
                                        // Mirrors the comma key, committing the full-width period
                                        // or, through the hint, a question mark.
                                        4 -> {
                                            // Full-width period key with "?" as its hint.
                                            HarmonyInputKey(
                                                theme = theme,
                                                modifier = modifier,
                                                label = "。",
                                                hint = "?",
                                                keyH = geometry.key.toInt(),
                                        nine = false,
                                                composing = { state.typing },
                                                onTap = { state.onNumberKey("。") },
                                                onHint = { state.onNumberKey("?") },
                                                touch = touchAt(widths, perW, r, hG, i),
                                                content = { commaKeyContent(theme = theme, label = "。") },
                                            )
                                        }
                                        // The english and locked flags are fixed to false here. A
                                        // tap toggles Chinese input, and the picker gesture asks
                                        // the host to switch input methods.
                                        5 -> HarmonyLanguageKey(
                                            theme = theme,
                                            modifier = modifier,
                                            english = false,
                                            locked = false,
                                            nine = false,
                                            onTap = onToggleChinese,
                                            onPicker = onSwitchIme,
                                        )
                                        // Uses the accent background while state.typing is true
                                        // and the normal function-key colour otherwise, so the
                                        // colour follows the composing state on each
                                        // recomposition.
                                        6 -> FuncKey(
                                            theme = theme,
                                            modifier = modifier,
                                            onTap = onEnter,
                                            enabledBg = if (state.typing) theme.keyAccent else theme.funcKey,
                                            content = { enterKeyContent(state, theme) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Widens an input key's hit area to the midpoints of the neighbouring gaps. Left and right are
     * half of the adjacent gap weight times perW, or 0 where no neighbour slot exists. Top and
     * bottom are half the row gap, except above row 0 and below row 3. For example, with weights
     * [10, 2, 10] and perW 3, slot 0 gets left 0 and right 3 dp, and slot 2 gets left 3 and right
     * 0 dp, so the two pads meet in the middle of the 6 dp gap.
     */
    private fun touchAt(
        widths: List<Float>,
        perW: Float,
        r: Int,
        hG: Float,
        i: Int,
    ): KeyTouchPad =
        KeyTouchPad(
            left = ((widths.getOrNull(i - 1) ?: 0f) * perW / 2f).dp,
            top = (if (r == 0) 0f else hG).dp,
            right = ((widths.getOrNull(i + 1) ?: 0f) * perW / 2f).dp,
            bottom = (if (r == 3) 0f else hG).dp,
        )
}
