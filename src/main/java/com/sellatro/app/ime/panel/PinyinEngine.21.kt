package com.sellatro.app.ime.panel

import java.util.Arrays
import kotlin.math.ln

object PinyinEngine {

    internal var data: PinyinData = PinyinData()

    @Volatile
    private var coreLoaded = false

    @Volatile
    private var fullLoaded = false

    private var t9DecodeComputes = 0

    // 上下文偏置词
    private var contextWord: String = ""

    /** DP 解码的句首种子文本。 */
    @Volatile
    private var dpSeed: String = ""

    // 模糊音组，供解码使用
    private var fuzzyPairs: Set<String> = emptySet()

    @Volatile
    private var inputSession: InputSession = InputSession.UNKNOWN

    /** ms when [contextWord] last changed. */
    private var contextWordAtMs: Long = 0L

    /** 设置 [contextWord] 时的焦点标识。 */
    private var contextWordFocus: String = ""

    private fun ctxRank(prev: String): Map<String, Int>? {
        synchronized(ctxRankCache) {
            ctxRankCache[prev]?.let { return it.ifEmpty { null } }
        }
        val rank = data.ctxNext[prev]?.entries
            ?.sortedByDescending { it.value }
            ?.withIndex()
            ?.associate { it.value.key to it.index }
            ?: emptyMap()
        synchronized(ctxRankCache) { ctxRankCache[prev] = rank }
        return rank.ifEmpty { null }
    }

    /** log P(w|prev) - log P(w)，截断到 0..6。 */
    private fun wordBiScore(prevRow: Int, w: String): Double {
        if (prevRow < 0 || data.wbTotal == 0) return 0.0
        val wi = data.wbIds[w] ?: return 0.0
        val i = Arrays.binarySearch(
            data.wbCols, data.wbRowStart[prevRow], data.wbRowStart[prevRow + 1], wi
        )
        if (i < 0) return 0.0
        val tot = data.wbRowTotal[prevRow]
        val u = data.wbUni[wi]
        if (tot <= 0 || u <= 0) return 0.0
        return (ln(data.wbCounts[i].toDouble() / tot / (u.toDouble() / data.wbTotal)))
            .coerceIn(0.0, 6.0)
    }

    /** 常用音节的首选字。 */
    private fun preferredCharForSyllable(syl: String): String = when (syl) {
        "hao" -> ""; "mei" -> ""; "shi" -> ""; "you" -> ""
        "ge" -> ""; "le" -> ""; "ni" -> ""; "wo" -> ""
        "de" -> ""; "ba" -> ""; "ma" -> ""; "ne" -> ""
        "bu" -> ""; "ta" -> ""; "yao" -> ""
        "men" -> ""; "a" -> ""
        else -> ""
    }

    // 向 DP 层加入状态：同词且末两字相同时只保留高分者，层满时替换最差者。
    private fun pushDp(
        layer: MutableList<T9DpState>, score: Double, from: T9DpState,
        seg: String, codeLen: Int, k: Int
    ) {
        val last = seg.last()
        val last2 = if (seg.length >= 2) seg[seg.length - 2] else from.text.lastOrNull()
        for (s in layer) {
            if (s.lastWord != seg) continue
            if (!sameTail2(s.text, last, last2)) continue
            if (score > s.score) { s.score = score; s.text = from.text + seg
                s.cuts = from.cuts + Char(seg.length) + Char(codeLen) }
            return
        }
        if (layer.size < k) { layer.add(T9DpState(score, from.text + seg, seg, from.cuts + Char(seg.length) + Char(codeLen))); return }
        var w = 0
        for (i in 1 until layer.size) if (layer[i].score < layer[w].score) w = i
        if (score > layer[w].score)
            layer[w] = T9DpState(score, from.text + seg, seg, from.cuts + Char(seg.length) + Char(codeLen))
    }

    /** [a] 以 [last] 结尾，且倒数第二字与 [last2] 相符（[last2] 为 null 时 [a] 只有一字）。 */
    private fun sameTail2(a: String, last: Char, last2: Char?): Boolean {
        val n = a.length
        if (n == 0 || a[n - 1] != last) return false
        return if (last2 == null) n == 1 else (n >= 2 && a[n - 2] == last2)
    }

    /** Multi-char words whose readings spell [code] exactly. */
    private fun t9DpWords(code: String): List<String> {
        synchronized(t9DpWordCache) { t9DpWordCache[code]?.let { return it } }
        val out = (data.t9Fast[code] ?: emptyList())
            .map { it.word }
            .filter { it.length >= 2 && spellsExactly(it, code) }
            .distinct().sortedByDescending { it.length }.take(12)
        synchronized(t9DpWordCache) { t9DpWordCache[code] = out }
        return out
    }

    /** Test hook for [t9DpWords]. */
    internal fun t9DpWordsForTest(code: String): List<String> = t9DpWords(code)

    private fun qwDpSentence(full: String): String? = qwDpSentences(full).firstOrNull()

    /** Same DP path as [qwDpSentence], but keeps the alternatives. */
    internal fun qwDpSentences(full: String): List<String> {
        val digits = PinyinData.lettersToDigits(full)
        if (digits.length != full.length) return emptyList()
        return t9SentenceDecode(digits, dpPrev())?.let { r ->
            (listOf(r.text) + r.alts).filter { spellsLetters(it, full, 0, 0) }
        } ?: emptyList()
    }

    /** Can this word be spelled from [py] only with fuzzy reading swaps? */
    internal fun fuzzyOnlyReading(w: String, py: String): Boolean =
        fuzzyPairs.isNotEmpty() && !spellsLoose(w, py, 0, 0, false) && spellsLoose(w, py, 0, 0, true)

    /** Reading match that may end mid-syllable, optionally tolerating fuzzy swaps. */
    private fun spellsLoose(w: String, keys: String, i: Int, at: Int, fz: Boolean): Boolean {
        if (at == keys.length) return i > 0
        if (i == w.length) return false
        val rs = data.charReadings[w[i]] ?: return false
        val rest = keys.substring(at)
        for (r in rs) {
            for (v in if (fz) fuzzyVariantsForSyllable(r) else listOf(r)) {
                if (v.startsWith(rest)) return true
                if (keys.startsWith(v, at) && spellsLoose(w, keys, i + 1, at + v.length, fz)) return true
            }
        }
        return false
    }

    /** [w] spells exactly letters [keys] through readings. */
    private fun spellsLetters(w: String, keys: String, i: Int, at: Int): Boolean {
        if (i == w.length) return at == keys.length
        val rs = data.charReadings[w[i]] ?: return false
        for (r in rs) {
            if (keys.startsWith(r, at) && spellsLetters(w, keys, i + 1, at + r.length)) return true
        }
        return false
    }

    /** True when some reading sequence of [w] tiles the T9 [code] exactly. */
    private fun spellsExactly(w: String, code: String): Boolean = readingsFor(w, code) != null

    /** Word reading sequence that tiles [code] exactly, with the char's primary reading first. */
    private fun readingsFor(w: String, code: String, i: Int = 0, at: Int = 0): List<String>? {
        if (i == w.length) return if (at == code.length) emptyList() else null
        val all = data.charReadings[w[i]] ?: return null
        val primary = data.charToSyl[w[i]]
        val rs = if (primary != null && primary in all) listOf(primary) + (all - primary) else all
        for (r in rs) {
            val d = PinyinData.lettersToDigits(r)
            if (code.startsWith(d, at)) readingsFor(w, code, i + 1, at + d.length)?.let { return listOf(r) + it }
        }
        return null
    }

    /** Up to 6 letter hypotheses for [seq]; with a [head], only beams with that head. */
    private fun t9Hypotheses(seq: String, head: String): List<String> {
        if (head.isEmpty()) return t9Decode(seq).take(6)
        return t9DecodeScored(seq).asSequence()
            .filter { it.head == head }
            .map { it.letters }
            .distinct()
            .take(6)
            .toList()
    }

    /** 数字串对应的显示拼音。 */
    fun t9Spelling(digits: String, head: String = ""): String {
        if (!coreLoaded) return digits
        val d = digits.trimEnd(*charArrayOf())
        // 无分隔符时，若整句解码与首选候选一致，用整句读音。
        if (head.isEmpty() && fullLoaded && '\'' !in d) {
            val seq = d.filter { it in '2'..'9' }
            if (seq.length >= 6) {
                val top = candidatesT9(d).firstOrNull()?.text
                val r = t9SentenceDecode(seq, dpPrev())
                if (r?.text == top) r?.spelling?.let { return it }
            }
        }
        return beamSpelling(digits, head)
    }

    private fun beamSpelling(digits: String, head: String): String {
        if ('\'' in digits) return digits.split('\'').filter { it.isNotEmpty() }
            .mapIndexed { i, part -> beamSpelling(part, if (i == 0) head else "") }
            .joinToString("'")
        val seq = digits.filter { it in '2'..'9' }
        if (seq.isEmpty()) return digits
        val hypo = t9Hypotheses(seq, head)
        val letters = hypo.firstOrNull() ?: return seq
        if (head.isEmpty()) return displaySpelling(letters)
        val rest = letters.substring(head.length)
        return if (rest.isEmpty()) head else "$head'${displaySpelling(rest)}"
    }

    /** 测试用：清空 T9 beam 缓存与计数。 */
    internal fun clearT9BeamCacheForTest() =
        synchronized(t9BeamCache) { t9BeamCache.clear(); t9DecodeComputes = 0 }

    internal fun t9DecodeComputeCountForTest(): Int =
        synchronized(t9BeamCache) { t9DecodeComputes }

    /** 拼音串的前几个字母是否逐位落在 [seq]（T9 数字串）各键上：逐位查数字→字母 */
    internal fun matchesT9(py: String, seq: String): Boolean {
        if (py.length < seq.length) return false
        for (i in seq.indices) {
            val letters = PinyinData.DIGIT_TO_LETTERS[seq[i]] ?: return false
            if (py[i] !in letters) return false
        }
        return true
    }

    fun currentContextWord(): String = contextWord

    /** @param seed DP 句首种子，默认与 [word] 相同。 */
    fun setContextWord(word: String, seed: String = word) {
        if (contextWord == word && dpSeed == seed &&
            contextWordFocus == inputSession.focusToken) return
        contextWord = word; dpSeed = seed
        contextWordFocus = inputSession.focusToken
        contextWordAtMs = System.currentTimeMillis()
        synchronized(cache) { cache.clear() }   // 上下文一变，旧候选全作废
    }

    /**
     * 用宿主文本末尾连续的汉字（最多 8 个）设置上下文；末尾无汉字时返回 false。
     */
    fun seedContextFromHost(before: String): Boolean {
        val tail = before.takeLastWhile { it in '\u4e00'..'\u9fff' }
            .takeLast(8).ifEmpty { return false }
        setContextWord(dpContextWord(tail), tail)
        return true
    }
}
