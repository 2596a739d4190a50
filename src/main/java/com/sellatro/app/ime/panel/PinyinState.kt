/*
 * Adds date and time suggestions to a pinyin candidate list, converts display spelling to host
 * spelling, and creates the keyboard state for Compose. withDateTime looks up the raw input in a
 * trigger table, either by T9 digits or by full pinyin, and inserts the current date or time right
 * after the matching candidate. rememberPinyinState warms up the engine and keeps one PinyinState
 * across recompositions.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.core.TextEditor.CursorAnchor
import com.sellatro.app.core.TextEditor
import com.sellatro.app.learn.CorrectionTracker
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.CandFontPref
import com.sellatro.app.store.EmojiPref
import com.sellatro.app.store.EmojiUsageStore
import com.sellatro.app.store.MixedEnglishPref
import com.sellatro.app.store.NegativeFeedbackStore
import com.sellatro.app.store.PersonalRankTrainer
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
        texts.map { PyCandidate(it, input.length) } + cands.drop(i + 1)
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

/**
 * 键盘打字状态：拼音/T9/14 键缓冲、候选、页面与中英模式。每次改动缓冲都递增 [revision]，
 * 候选在后台重算（[refreshCandidates]），算完且未被更新请求取代时写回并记下 [candidatesRevision]。
 * 上屏走 [TextEditor]，学习走 [PinyinEngine.learnCommit] 与 [commitLearn]。
 */
class PinyinState(val ctx: Context, private val scope: CoroutineScope) {
    /** 按下 T9 数字键时的快照：按下前的缓冲与宿主光标锚点。 */
    class T9Press(val before: String, val host: CursorAnchor?)

    /** 解码未完成时排队的数字/符号，候选就绪且快照仍一致时重放。 */
    class PendingNumberBatch(
        val request: Int, val code: String, val page: KeyboardPage, val english: Boolean,
        val nine: Boolean, val host: CursorAnchor?, val chars: MutableList<String>,
    )

    var buffer by mutableStateOf(""); private set
    var preview by mutableStateOf(""); private set
    var candidates by mutableStateOf<List<PyCandidate>>(emptyList()); private set
    var revision by mutableIntStateOf(0); private set
    var candidatesRevision by mutableIntStateOf(0); private set
    val typing: Boolean get() = buffer.isNotEmpty()
    var t9 by mutableStateOf(false); private set
    var dual14 by mutableStateOf(false); private set
    var englishMode by mutableStateOf(false)
    var keyboardPage by mutableStateOf(KeyboardPage.LETTERS); private set
    var selectedT9Head by mutableStateOf<String?>(null)
    /** 九宫格当前输入可选的首音节（[refreshCandidates] 给出），输入为空时清空。 */
    var t9Heads by mutableStateOf<List<String>>(emptyList()); private set
    var assocShown by mutableStateOf(false); private set
    var numUpperHint by mutableStateOf(""); private set
    var gestureLoading = false
    var pendingNumberBatch: PendingNumberBatch? = null

    private var calc: Job? = null
    private val composeTracker = ComposeTracker()
    private var numRun = ""
    // 最近一次英文上屏的词与其 revision，供大小写/上标替换校验。
    private var lastEnglish = ""
    private val pendingLearning = PendingLearning()
    private val learnTimer = Handler(Looper.getMainLooper())
    private val corrections = CorrectionTracker()

    fun append(c: Char) = edit(buffer + c)

    fun appendT9(digit: String) = edit(buffer + digit)

    fun appendDual14(letter: String) = edit(buffer + letter)

    /** 有缓冲时删一个键并返回 true；没有缓冲时收起联想并返回 false，交宿主删除。 */
    fun backspace(): Boolean {
        if (buffer.isEmpty()) { dismissAssociations(); return false }
        if (selectedT9Head != null) { selectedT9Head = null; refresh(); return true }
        edit(buffer.dropLast(1))
        return true
    }

    /** 键盘删宿主文字前调用：紧接上屏（编辑计数未变）的删除撤销那次学习，删去的字数交纠错跟踪。 */
    fun onHostBackspace(chars: Int = 1) {
        pendingLearning.onHostBackspace(TextEditor.edits)
        corrections.onHostDelete(chars, SystemClock.uptimeMillis())
    }

    /** 点选九宫格首音节：候选只留以它开头的，按 [refreshCandidates] 重算。 */
    fun selectT9Head(head: String) { selectedT9Head = head; refresh() }

    fun clear() {
        composeTracker.reset()
        selectedT9Head = null
        if (englishMode && buffer.isNotEmpty()) TextEditor.clearComposing()
        buffer = ""
        dismissAssociations()
        refresh()
    }

    fun commit(cand: PyCandidate) {
        cand.emojiTrigger?.let { EmojiUsageStore.record(ctx, it, cand.text) }
        if (cand.assoc || buffer.isEmpty() || cand.emojiTrigger != null) {
            insert(cand.smartInsert ?: cand.text)
            buffer = ""; selectedT9Head = null
            afterCommit(cand.text)
            return
        }
        if (englishMode || cand.en) {
            commitEnglish(cand.text)
            return
        }
        val code = buffer
        val headLocked = selectedT9Head != null
        val composed = composeTracker.onPick(cand, code, t9, headLocked)
        val prev = PinyinEngine.learningContextKey()
        val shadow = PersonalRankTrainer.shadowObservation(ctx, cand.text, code, t9)
        val samples = PinyinEngine.preferenceSamples(cand.text, code, t9, 4)
        val used = cand.consume.takeIf { it in 1 until code.length } ?: code.length
        val unit = code.substring(0, used)
        val t9Code = if (t9) unit else ""
        val t9Form = if (t9) PinyinEngine.t9FormOf(cand.text, unit) else ""
        insert(cand.text, unit)
        // 学习先挂起：紧接着的宿主退格撤销它，其余操作或 LEARN_UNDO_MS 过后执行。
        pendingLearning.defer({
            val learned = PinyinEngine.learnCommit(cand.text, unit, t9, composed, prev)
            scope.launch(Dispatchers.IO) {
                runCatching { commitLearn(this@PinyinState, cand, t9Code, t9Form, learned.composedOk, composed, learned.codeMru, prev, shadow, samples) }
            }
        }, TextEditor.edits)
        learnTimer.removeCallbacksAndMessages(null)
        learnTimer.postDelayed(pendingLearning::flush, LEARN_UNDO_MS)
        selectedT9Head = null
        val rest = code.substring(used)
        if (rest.isNotEmpty()) { buffer = rest; refresh(); return }
        buffer = ""
        afterCommit(cand.text)
    }

    /** 原样上屏当前输入（拼音按展示拼写去掉分隔）。 */
    fun commitRaw() {
        if (buffer.isEmpty()) return
        val text = if (englishMode || (!t9 && !dual14)) buffer else hostSpelling(preview.ifEmpty { buffer })
        if (englishMode) { commitEnglish(text, correct = false); return }
        insert(text)
        buffer = ""
        afterCommit("")
    }

    /** 空格：有输入时上屏首选（英文自动纠错后补空格），否则插入空格。 */
    fun commitFirstOrSpace() {
        when {
            buffer.isEmpty() -> { dismissAssociations(); insert(" ") }
            englishMode -> commitEnglish(buffer, space = true)
            candidatesRevision == revision && candidates.isNotEmpty() -> commit(candidates[0])
            candidatesRevision == revision -> commitRaw()
            else -> commitNthWhenReady(0)
        }
    }

    fun commitNumUpperHint() {
        val hint = numUpperHint
        if (hint.isEmpty()) return
        if (NumberHintPolicy.canReplace(TextEditor.textBeforeCursor(numRun.length + 1), numRun)) TextEditor.replacePreviousText(numRun.length, hint)
        numRun = ""; numUpperHint = ""
    }

    fun commitNthWhenReady(n: Int) {
        val want = buffer
        scope.launch { commitNthWhenReady(calc, this@PinyinState, want, n) }
    }

    /** 先上屏首选（或原样），再插入 [text]。 */
    fun insertRaw(text: String) {
        flushTyped()
        dismissAssociations()
        insert(text)
    }

    /** 数字、标点与换行：有输入时先上屏首选；解码未完时排队，就绪后重放。 */
    fun onNumberKey(text: String) {
        if (buffer.isNotEmpty() && !englishMode && candidatesRevision != revision) {
            val batch = pendingNumberBatch
            if (batch != null && batch.request == revision) { batch.chars.add(text); return }
            val b = PendingNumberBatch(revision, buffer, keyboardPage, englishMode, t9, stableT9HostAnchor(), mutableListOf(text))
            pendingNumberBatch = b
            scope.launch { awaitFreshNumberCommit(calc, this@PinyinState, b) }
            return
        }
        val hadComposing = buffer.isNotEmpty()
        flushTyped()
        dismissAssociations()
        val run = NumberHintPolicy.extend(numRun, text, null, t9, keyboardPage == KeyboardPage.NUMBERS, hadComposing)
        if (text == "\n") TextEditor.newline() else insert(text)
        numRun = run ?: ""
        numUpperHint = if (numRun.isNotEmpty() && numRun.any { it != '0' }) rmbUpper(numRun) else ""
    }

    /** 表情页点选：上屏，并记在光标前句尾的触发词下（推荐按它排序）。 */
    fun commitEmoji(emoji: String) {
        val trigger = EmojiRecommender.recommend(TextEditor.textBeforeCursor(CTX_TAIL_MAX), EmojiUsageStore.rows(ctx))?.trigger
        insertRaw(emoji)
        if (trigger != null) EmojiUsageStore.record(ctx, trigger, emoji)
    }

    fun onEnglishSymbol(symbol: String) {
        if (buffer.isNotEmpty()) commitEnglish(buffer, correct = false)
        insert(symbol)
    }

    /** 上屏正在输入的内容：中文取首选，英文原样。 */
    fun flushTyped() {
        if (buffer.isEmpty()) return
        if (englishMode) { commitEnglish(buffer, correct = false); return }
        val first = candidates.firstOrNull()
        if (first != null && candidatesRevision == revision) {
            commit(first)
            if (buffer.isNotEmpty()) flushTyped()
        } else commitRaw()
    }

    fun dismissAssociations() {
        if (!assocShown) return
        assocShown = false
        if (buffer.isEmpty()) candidates = emptyList()
    }

    fun changeKeyboardPage(page: KeyboardPage) {
        if (page == keyboardPage) return
        if (page != KeyboardPage.LETTERS) flushTyped()
        keyboardPage = page
        numRun = ""; numUpperHint = ""
    }

    /** 切换九宫格/全键；布局一变就清掉当前输入。 */
    fun switchLayout(nine: Boolean) {
        if (t9 == nine) return
        clear(); t9 = nine
    }

    fun switchPictureLayout(layout: String, english: Boolean) {
        val d = layout == "14" && !english
        if (dual14 == d) return
        clear(); dual14 = d
    }

    fun beginT9Press(digit: String): T9Press = T9Press(buffer, stableT9HostAnchor())

    /** 上滑数字键：等当前解码完成，快照未变才输入数字。 */
    fun onT9DigitSwipeUp(press: T9Press, digit: String, stillOwner: () -> Boolean) {
        val target = revision
        scope.launch { finishT9DigitSwipeUp(calc, stillOwner, target, press, digit) }
    }

    /** 宿主光标锚点；正在输入英文（宿主有组合区）时不稳定，返回 null。 */
    fun stableT9HostAnchor(): CursorAnchor? =
        if (englishMode && buffer.isNotEmpty()) null else TextEditor.captureCursorAnchor()

    fun replaceEnglishCase(old: String, new: String, token: Int) = replaceEnglish(old, new, token)

    fun replaceEnglishSuperscript(old: String, new: String, token: Int) = replaceEnglish(old, new, token)

    internal fun applyEnglishSwipe(hits: List<String>, caps: Boolean) {
        val w = hits.firstOrNull() ?: return
        commitEnglish(if (caps) w.replaceFirstChar { it.uppercaseChar() } else w, correct = false, space = true)
    }

    internal fun showGesture(text: String, cands: List<PyCandidate>) {
        calc?.cancel()
        buffer = text
        revision++
        preview = if (t9) text else PinyinEngine.displaySpelling(text)
        candidates = cands
        candidatesRevision = revision
    }

    private fun replaceEnglish(old: String, new: String, token: Int) {
        if (token != revision || old.isEmpty()) return
        if (buffer.isNotEmpty()) {
            if (buffer.endsWith(old)) edit(buffer.dropLast(old.length) + new)
            return
        }
        if (lastEnglish.isNotEmpty() && TextEditor.textBeforeCursor(old.length) == old) {
            TextEditor.replacePreviousText(old.length, new)
        }
    }

    private fun commitEnglish(typed: String, correct: Boolean = true, space: Boolean = false) {
        val fixed = if (correct) EnglishCorrector.shared.autoCorrect(typed) ?: typed else typed
        val text = if (space) "$fixed " else fixed
        insert(text)
        TypedMemory.record(fixed)
        buffer = ""
        lastEnglish = fixed
        dismissAssociations()
        refresh()
    }

    /** 上屏；[key] 是选词所敲的编码串，整段删掉后同码换了别的词即记一次负反馈，其他上屏视为接受原样。 */
    private fun insert(text: String, key: String? = null) {
        TextEditor.insertText(text)
        if (key == null) corrections.reset()
        else corrections.onCommit(key, text, SystemClock.uptimeMillis())?.let { NegativeFeedbackStore.record(ctx, it) }
        numRun = ""; numUpperHint = ""
    }

    private fun afterCommit(text: String) {
        if (text.isNotEmpty()) TypedMemory.record(text)
        PinyinEngine.seedContextFromHost(TextEditor.textBeforeCursor(HOST_CONTEXT_READ))
        refresh()
        // 光标前以某诗非末句结尾时，下一句排在联想首位，点选插入补好标点的续句。
        val tail = TextEditor.textBeforeCursor(CTX_TAIL_MAX)
        val poem = listOfNotNull(SmartCapsuleHint.poemHint(tail)?.let {
            PyCandidate(it.text, 0, assoc = true, smartInsert = it.insert, smartTrigger = it.trigger)
        })
        val next = PinyinEngine.predict(ASSOC_MAX)
        if (poem.isNotEmpty() || next.isNotEmpty()) {
            candidates = poem + decorateEmoji(next.map { PyCandidate(it, 0, pred = true, assoc = true) }, "", tail)
            assocShown = true
        }
    }

    private fun edit(next: String) {
        pendingLearning.flush()
        buffer = next
        assocShown = false
        if (englishMode) TextEditor.setComposing(next)
        refresh()
    }

    /** 递增请求号并在后台重算候选；更新的请求取代旧的。 */
    private fun refresh() {
        revision++
        val request = revision
        val next = buffer
        calc?.cancel()
        if (next.isEmpty()) {
            preview = ""
            t9Heads = emptyList()
            if (!assocShown) candidates = emptyList()
            candidatesRevision = request
            calc = null
            return
        }
        if (englishMode) {
            preview = next
            candidates = EnglishCorrector.shared.suggestions(next).map { PyCandidate(it.text, next.length, en = true) }
            candidatesRevision = request
            return
        }
        val mixed = MixedEnglishPref.get(ctx)
        val nine = t9
        calc = scope.launch {
            val r = withContext(Dispatchers.Default) { refreshCandidates(next, mixed, request) }
            if (revision != request) return@launch
            preview = r.first
            t9Heads = r.second
            candidates = decorateEmoji(withDateTime(r.third, next, nine && !dual14), next, "")
            candidatesRevision = request
            // 登录后稍等片刻再问云端整句，插在首选之后；输入已变则作废。
            val token = AccountStore.token(ctx)
            if (token.isEmpty() || dual14) return@launch
            delay(CLOUD_DEBOUNCE_MS)
            val sentence = withContext(Dispatchers.IO) { askCloudSentence(next, if (nine) "t9" else "qwerty", token) }
            if (revision != request) return@launch
            CloudPinyinClient.mergeStable(candidates, sentence ?: "", next.length) { PinyinEngine.cloudGuarded(it.text, next, nine) }
                ?.let { candidates = it }
            // 首选没有个人/领域/词频支撑、整串又拼得成音节时，再问云端整词（地名、小区名等）。
            val head = candidates.firstOrNull { it.emojiTrigger == null } ?: return@launch
            if (PinyinEngine.placeHeadIsSolid(head.text, next, nine) || !(nine || PinyinEngine.placeSpellable26(next))) return@launch
            val words = withContext(Dispatchers.IO) { askCloudOrPlaceWords(next, nine, token) }
            if (revision != request) return@launch
            val visible = PlaceWordsClient.visibleCount(candidates, ctx.resources.configuration.screenWidthDp.toFloat(), CandFontPref.size(ctx).toFloat())
            candidates = PlaceWordsClient.place(candidates, words, next.length, { PinyinEngine.cloudGuarded(it.text, next, nine) }, visible)
        }
    }

    /** 上下文 emoji（设置开着时）：输入中按用满整串的首选推荐，联想时按光标前的文字推荐。 */
    private fun decorateEmoji(cands: List<PyCandidate>, key: String, trigger: String) = EmojiRecommender.decorate(
        cands, key, key.isNotEmpty(), trigger, EmojiPref.recommend(ctx), EmojiUsageStore.rows(ctx), emojiRenderableCheck(EmojiGlyphs))
}
