/*
 * Adds date and time suggestions to a pinyin candidate list, converts display spelling to host
 * spelling, and creates the keyboard state for Compose. withDateTime looks up the raw input in a
 * trigger table, either by T9 digits or by full pinyin, and inserts the current date or time right
 * after the matching candidate. rememberPinyinState warms up the engine and keeps one PinyinState
 * across recompositions.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope

// Shared engine + feature state for the Chinese keyboard.
private const val CLOUD_DEBOUNCE_MS = 250L
private const val ASSOC_MAX = 8
private const val CTX_TAIL_MAX = 16

// ── Inline date/time triggers ──────────────────────────────────────────────
// input (full-Q pinyin) → numeric input on T9 (digits mirror the keys on that layout) → word.
// Matched against the raw `input`. The extra candidates are only offered when the trigger word
// is among the top 3 candidates.
private val DATE_TRIGGERS = listOf(
    Triple("riqi", "7474", "日期"),
    Triple("shijian", "7445426", "时间"),
    Triple("xingqi", "946474", "星期"),
)

internal fun withDateTime(
    cands: List<PyCandidate>,
    input: String,
    t9: Boolean,
    now: Calendar = Calendar.getInstance(),
): List<PyCandidate> {
    fun Int.pad() = "%02d".format(this)

    // The whole input must equal the trigger. T9 layouts compare against the digit string and full
    // layouts against the pinyin.
    val trig = DATE_TRIGGERS.firstOrNull { input == (if (t9) it.second else it.first) } ?: return cands
    // i indexes the first three candidates only. If the trigger word sits at index 1, the new
    // entries take positions 2 and onward.
    val i = cands.take(3).indexOfFirst { it.text == trig.third }
    if (i < 0) return cands
    // Calendar.MONTH counts from zero, so January reads 0 and becomes 1.
    val y = now.get(Calendar.YEAR); val m = now.get(Calendar.MONTH) + 1
    val d = now.get(Calendar.DAY_OF_MONTH); val h = now.get(Calendar.HOUR_OF_DAY)
    val min = now.get(Calendar.MINUTE)
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives an index from
    // 0 to 6.
    val week = "日一二三四五六"[now.get(Calendar.DAY_OF_WEEK) - 1]
    val texts = when (trig.third) {
        "日期" -> listOf("${y}年${m}月${d}日", "$y-${m.pad()}-${d.pad()}", "${m}月${d}日")
        "时间" -> listOf("${h.pad()}:${min.pad()}", "${h}点${min.pad()}分")
        else -> listOf("星期$week", "周$week")
    }
    // Inserted just after the original pick; each consumes the whole input.
    return cands.take(i + 1) +
        texts.map { PyCandidate(it, input.length, synthetic = true) } + cands.drop(i + 1)
}

// Display spelling → host spelling: spaces and apostrophes stripped.
internal val T9_CORRECTION_LEN = 4..14
private const val LEARN_UNDO_MS = 5000L
private const val HOST_CONTEXT_READ = 16
/**
 * For example, "ni'hao ma" becomes "nihaoma".
 */
internal fun hostSpelling(display: String) = display.replace(" ", "").replace("'", "")

@Composable
internal fun rememberPinyinState(scope: CoroutineScope): PinyinState {
    val ctx = LocalContext.current
    // With Unit as the key, the warm-up runs once when the composable enters composition.
    LaunchedEffect(Unit) { PinyinEngine.warmUp(ctx) }
    return remember { PinyinState(ctx, scope) }
}
