package com.sellatro.app.ime.panel

import com.sellatro.app.store.KeyboardPairStore
import kotlin.math.ln
import kotlin.math.max

object PinyinEngine {
    /** 核心词典是否已加载（@Volatile 保证跨线程可见）。 */
    @Volatile private var coreLoaded = false
    @Volatile private var fullLoaded = false

    private var data: PinyinData = PinyinData()

    private val selectionFreq = HashMap<String, Int>() // 用户选词频次叠加
    /** 口述累积的词频(只收 ≥2 次且 ≥2 字的词,上限 60)。 */
    @Volatile
    private var dictated: Map<String, Int> = emptyMap()

    /** 句内单字 bigram:prev → next,由 dictatedBi 与 cloudBi 合并(上限 50)。 */
    @Volatile private var userBi: Map<String, Map<String, Int>> = emptyMap()

    /** 本地口述累积的单字 bigram(<=50),云端刷新不覆盖它,与 cloudBi 合并重算 userBi。 */
    @Volatile private var dictatedBi: Map<String, Map<String, Int>> = emptyMap()

    /** 云端单字 bigram,与 dictatedBi 合并重算 userBi。 */
    @Volatile private var cloudBi: Map<String, Map<String, Int>> = emptyMap()

    /** 打字上屏学到的词对,有向:prev→next(仅本地)。 */
    @Volatile private var kbPairs: Map<String, Map<String, Int>> = emptyMap()

    /** 云端词对,单独保存;学习词对 userPairs = kbPairs ∪ cloudWordNext。 */
    @Volatile private var cloudWordNext: Map<String, Map<String, Int>> = emptyMap()

    /** 最近上屏的上下文词,作为词对查询的 prev 键。 */
    private var contextWord: String = ""

    /** 句内种子(全为汉字时由 dpPrev 返回)。 */
    @Volatile private var dpSeed: String = ""

    // 学习词对:上次上屏的词 → 选中词(kbPairs ∪ cloudWordNext)。
    private var userPairs: Map<String, Map<String, Int>> = emptyMap()

    /** 当前 IME 输入目标身份 — 语境条目必须与其匹配才注入打分。 */
    @Volatile private var inputSession: InputSession = InputSession.UNKNOWN

    /** contextWord 的来源 focus。 */
    private var contextWordFocus: String = ""

    /** 清句内种子。 */
    fun clearSentenceSeed() {
        // Returning early when the seed is already empty avoids wiping the candidate cache on
        // every call.
        if (dpSeed.isEmpty()) return
        dpSeed = ""
        synchronized(cache) { cache.clear() }
    }

    /** 全量词典已加载、当前焦点与 contextWordFocus 一致且种子全为汉字时返回种子,否则返空串。 */
    private fun dpPrev(): String {
        val s = dpSeed
        if (s.isEmpty() || !fullLoaded) return ""
        if (inputSession.focusToken.isEmpty()
            || inputSession.focusToken != contextWordFocus) return ""
        // Only the basic CJK Unified Ideographs block counts as Han here, so a seed containing any
        // other character, even an extension-block ideograph, yields no seed.
        return if (s.all { it in '\u4E00'..'\u9FFF' }) s else ""
    }

    /** 语境尾串→尾词。尾≤1 原样返回；否则从 4 字到 2 字取首个有词频或热度的后缀，都不中取末字。 */
    fun contextWordOf(text: String): String = dpContextWord(text)

    private fun dpContextWord(tail: String): String {
        if (tail.length <= 1) return tail
        // Longest suffix first: for "今天天气好" it tries "天天气好", then "天气好", then "气好", and falls back
        // to "好".
        for (n in minOf(tail.length, 4) downTo 2) {
            val w = tail.substring(tail.length - n)
            if (max(freqOf(w), data.hotFreq[w] ?: 0) > 0) return w
        }
        return tail.substring(tail.length - 1)
    }

    /** 上下文强度 ctx(w)∈[0,1]:P(cur|ctx) = freq(ctx,cur) / Σfreq(ctx,·)。
     *  没学到该 ctx → null。 */
    private fun contextStrengthOf(text: String): Double? {
        if (contextWord.isEmpty()) return null
        val m = userPairs[contextWord] ?: return null
        val tot = m.values.sum()
        if (tot <= 0) return null
        // With row {a:3, b:1}, "a" gives 0.75 and an unseen word gives 0.0, not null.
        return (m[text] ?: 0).toDouble() / tot
    }

    /** 上下文下一词候选：用户词对取频次最高的 4 个，再按词典 ctxNext 频次补足到 limit。 */
    fun predict(limit: Int = 6): List<String> {
        if (contextWord.isEmpty() || contextWordFocus != inputSession.focusToken) return emptyList()
        val out = LinkedHashSet<String>()
        userPairs[contextWord]?.entries?.sortedByDescending { it.value }
            ?.take(4)?.forEach { out.add(it.key) }
        data.ctxNext[contextWord]?.entries?.sortedByDescending { it.value }
            ?.forEach { if (out.size < limit) out.add(it.key) }
        // Blank entries and the context word itself are filtered after filling, so the result can
        // be shorter than limit.
        return out.filter { it.isNotEmpty() && it != contextWord }.take(limit)
    }

    /** 学习词对的 prev 键:焦点一致时为 [contextWord],否则空串。 */
    fun learningContextKey(): String = if (contextWord.isNotEmpty() && contextWordFocus == inputSession.focusToken) contextWord else ""

    /** 记录一次选词 prev→next,同时计入 userPairs 与 kbPairs。 */
    private fun notePairPick(prev: String, next: String) {
        if (prev == next) return
        if (!KeyboardPairStore.validWord(prev) || !KeyboardPairStore.validWord(next)) return
        // Fresh maps are built and the references swapped, so a holder of the old map never sees a
        // partial update.
        val m = HashMap(userPairs[prev] ?: emptyMap()); m[next] = (m[next] ?: 0) + 1
        userPairs = HashMap(userPairs).apply { this[prev] = m }

        val km = HashMap(kbPairs[prev] ?: emptyMap()); km[next] = (km[next] ?: 0) + 1
        kbPairs = HashMap(kbPairs).apply { this[prev] = km }
        synchronized(cache) { cache.clear() }
    }

    /** 恢复学习词对：kbPairs=本地打字学习，userPairs=kbPairs ∪ cloudWordNext。 */
    fun restorePairs(pairs: Map<String, Map<String, Int>>) {
        // Empty pairs with no cloud pairs leave the current kbPairs and userPairs untouched rather
        // than clearing them.
        if (pairs.isEmpty() && cloudWordNext.isEmpty()) return
        kbPairs = pairs
        userPairs = maxTables(pairs, cloudWordNext, Int.MAX_VALUE)
        synchronized(cache) { cache.clear() }
    }

    /**
     * 恢复云端数据：单字 bigram 只留单字键，存入 cloudBi 并与 dictatedBi 合并为 userBi(<=50)；
     * 词对只留有效词且去掉自指，存入 cloudWordNext 并与 kbPairs 合并为 userPairs。
     */
    fun restoreCloudBigrams(
        bi: Map<String, Map<String, Int>>,
        wordNext: Map<String, Map<String, Int>>,
    ) {
        cloudBi = bi
            .filterKeys { it.length == 1 }
            .mapValues { (_, v) -> v.filterKeys { it.length == 1 } }
            .filterValues { it.isNotEmpty() }
        cloudWordNext = wordNext
            .filterKeys { KeyboardPairStore.validWord(it) }
            .mapValues { (p, row) ->
                row.filterKeys { n -> n != p && KeyboardPairStore.validWord(n) }
            }
            .filterValues { it.isNotEmpty() }
        // 词级 = kb(打字本地) ∪ cloud(云端)；kbPairs 不动。
        userPairs = maxTables(kbPairs, cloudWordNext, Int.MAX_VALUE)
        userBi = maxTables(dictatedBi, cloudBi, 50)
        clearDecodeCaches()
    }

    /** 两表逐项取较大值并截到 cap；b 为空时直接返回 a。 */
    private fun maxTables(
        a: Map<String, Map<String, Int>>,
        b: Map<String, Map<String, Int>>,
        cap: Int,
    ): Map<String, Map<String, Int>> {
        // With b empty, a is returned as is, so its values are not capped.
        if (b.isEmpty()) return a
        val out = HashMap<String, HashMap<String, Int>>(a.size + b.size)
        for (t in listOf(a, b)) for ((p, row) in t) {
            val dst = out.getOrPut(p) { HashMap(row.size + 2) }
            for ((n, v) in row) {
                val cv = dst[n] ?: 0
                // The cap applies after the comparison: 30 in a and 80 in b with cap 50 give 50.
                if (v > cv) dst[n] = minOf(v, cap)
            }
        }
        return out
    }

    /** 上下文加分：学过的词对给 ln(c+1)+4；否则按词典 ctxNext 计 PMI，得 max(0, 0.6·PMI+2.5)；无上下文或焦点不一致为 0。 */
    private fun pairBoost(text: String): Double {
        if (contextWord.isEmpty()) return 0.0
        if (contextWordFocus != inputSession.focusToken) return 0.0
        // A learned count of 3 gives ln(4)+4 ≈ 5.39, and any learned pair scores at least ln(2)+4
        // ≈ 4.69.
        userPairs[contextWord]?.get(text)?.let { return ln(it + 1.0) + 4.0 }
        val row = data.ctxNext[contextWord] ?: return 0.0
        val c = row[text] ?: return 0.0
        val tot = data.ctxTotal[contextWord] ?: return 0.0
        // With c=20, tot=100, freqOf=99 and freqTotal=10000, pmi = ln(0.2) − ln(0.01) = ln(20) ≈
        // 3.0, so the boost is about 4.3.
        val pmi = ln(c.toDouble() / tot) - ln((freqOf(text) + 1.0) / data.freqTotal)
        return max(0.0, 0.6 * pmi + 2.5)
    }

    fun restoreDictated(counts: Map<String, Int>) {
        // 只收 ≥2 次且 ≥2 字的词,频次上限 60。
        dictated = counts.filter { (w, c) -> c >= 2 && w.length >= 2 }.mapValues { it.value.coerceAtMost(60) }
        synchronized(cache) { cache.clear() }
    }

    /** 词在词典词频表中的对数概率 ln(f/N)；核心词典未加载或词不在表中返 null。 */
    fun dictatedLogProb(w: String): Double? {
        if (!coreLoaded) return null
        val f = data.wordFreq[w] ?: return null
        // Clamping to 1 keeps the log finite for a zero count.
        return ln(f.coerceAtLeast(1).toDouble() / data.freqTotal)
    }
    /** 核心词典是否已加载。 */
    fun isCoreLoaded() = coreLoaded

    /** 加载本地口述累积的单字 bigram(<=50)。只动 dictatedBi,
     *  再与 cloudBi 合并重算 userBi。 */
    fun restoreDictatedPairs(pairs: Map<String, Int>) {
        val out = HashMap<String, HashMap<String, Int>>()
        for ((k, c) in pairs) {
            // Each key is a two-char pair: "你好"→70 is stored as dictatedBi["你"]["好"]=50.
            if (k.length != 2 || c <= 0) continue
            val prev = k.substring(0, 1)
            out.getOrPut(prev) { HashMap(4) }[k.substring(1)] = c.coerceAtMost(50)
        }
        dictatedBi = out
        userBi = maxTables(dictatedBi, cloudBi, 50)
        clearDecodeCaches()
    }

    /** 拼写形态:完全拼出为 "f";数字串与词等长为 "a";其余为 "m"。 */
    fun t9FormOf(word: String, digits: String): String =
        if (spellsExactly(word, digits)) "f" else if (digits.length == word.length) "a" else "m"

    /** 清空解码相关缓存:cache、dpCache、Dp 槽位与 t9BeamCache。 */
    private fun clearDecodeCaches() {
        synchronized(cache) { cache.clear() }
        synchronized(dpCache) { dpCache.clear() }
        clearDpSlots()
        synchronized(t9BeamCache) { t9BeamCache.clear() }
    }

    /** 恢复选词频次,与已有值取较大者。 */
    fun restoreSelections(freq: Map<String, Int>) {
        if (freq.isEmpty()) return
        // Taking the larger value instead of adding lets the same counts be restored repeatedly
        // without inflating them.
        for ((w, f) in freq) selectionFreq[w] = maxOf(selectionFreq[w] ?: 0, f)
        synchronized(cache) { cache.clear() }
    }

    /**
     * 按读音返回候选单字(先查 charsFull,再查 chars),去重后排序。
     * 读音为空或无记录返空。
     */
    fun charsForReading(reading: String): List<String> {
        if (reading.isEmpty()) return emptyList()
        // charsFull takes precedence, and chars is used only when the reading is absent from
        // charsFull.
        val raw = data.charsFull[reading] ?: data.chars[reading] ?: return emptyList()
        return raw.toList()
            .distinct()
            .sortedByDescending { PinyinData.readingRank(it, reading) }
            .map { it.toString() }
    }
}
