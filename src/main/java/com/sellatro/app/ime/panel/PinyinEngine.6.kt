package com.sellatro.app.ime.panel

import com.sellatro.app.learn.RankContract
import kotlin.math.exp
import kotlin.math.ln

object PinyinEngine {
    private class ModelPass(val delta: Map<String, Double>?, val features: Map<String, DoubleArray>)

    private class RankSnapshot(
        val key: String,
        val layout: RankContract.Layout,
        val features: Map<String, DoubleArray>,
        val shown: List<String>,
    )

    @Volatile private var fullLoaded = false

    internal fun freqOf(w: String): Int = data.wordFreq[w] ?: data.uni[w]?.let(::lmScaled) ?: return 0

    @Volatile private var lastSnapshot: RankSnapshot? = null

    @Volatile private var lastShadow: ShadowRanking? = null

    // shadow 模式：学习排序只记录对比快照，不改变展示顺序。
    @Volatile private var shadowMode = false

    internal var data = PinyinData()

    private val selectionFreq = HashMap<String, Int>()

    @Volatile private var dictated: Map<String, Int> = emptyMap()

    // 本机用户二元计数：上一词 → 下一词 → 次数。
    @Volatile private var userBi: Map<String, Map<String, Int>> = emptyMap()

    private val singleLetterCache = HashMap<Char, List<Char>>()

    // 品牌/专名词表：这些词不判为异体。
    @Volatile private var brandWords = emptySet<String>()

    // 各声母字母的高频首选字，排在单字母候选最前。
    private fun priorityCharsForInitial(c: Char): String = when (c) {
        'b' -> "\u4e0d\u628a\u5427\u88ab\u672c"
        'c' -> "\u624d\u4ece\u9519\u51fa\u6210"
        'd' -> "\u7684\u5bf9\u5230\u90fd\u5927"
        'f' -> "\u53d1\u5206\u653e\u65b9\u975e"
        'g' -> "\u4e2a\u7ed9\u8ddf\u8fc7\u56fd"
        'h' -> "\u548c\u597d\u4f1a\u8fd8\u5f88"
        'j' -> "\u5c31\u89c1\u5bb6\u4eca\u53eb"
        'k' -> "\u770b\u53ef\u5f00\u5feb\u7a7a"
        'l' -> "\u4e86\u6765\u91cc\u6d41\u8001"
        'm' -> "\u6ca1\u5417\u4e48\u660e\u4eec"
        'n' -> "\u4f60\u55ef\u5e74\u80fd\u90a3\u54ea"
        'q' -> "\u53bb\u8bf7\u8d77\u524d\u5176"
        'r' -> "\u4eba\u8ba9\u65e5\u7136\u5982"
        's' -> "\u662f\u8bf4\u4e0a\u8c01\u6240"
        't' -> "\u4ed6\u5979\u5b83\u5929\u540c"
        'w' -> "\u6211\u4e3a\u95ee\u65e0\u4e94"
        'x' -> "\u60f3\u4e0b\u5c0f\u5148\u884c"
        'y' -> "\u4e00\u6709\u8981\u4e5f\u4ee5"
        'z' -> "\u5728\u8fd9\u518d\u600e\u8d70"
        else -> ""
    }

    private fun singleLetterChars(c: Char): List<Char> = synchronized(singleLetterCache) {
        singleLetterCache[c]
    } ?: run {
        val best = HashMap<Char, Double>()
        for (syl in data.syllables) {
            if (syl[0] != c) continue
            for (ch in data.chars[syl] ?: continue) {
                val f0 = (data.uni[ch.toString()] ?: 1).toDouble()
                val own = data.charToSyl[ch]
                // A character whose main reading is another syllable keeps only 5% weight. Across
                // syllables, each character keeps its highest weight.
                val f = if (own == null || own == syl) f0 else f0 * 0.05
                if (f > (best[ch] ?: 0.0)) best[ch] = f
            }
        }
        // 首选字表在前，其后接按频次排序的前 16 个字。
        val priority = priorityCharsForInitial(c).toList()
        val refined = best.entries.sortedByDescending { it.value }.take(16).map { it.key }
        // 完整码表加载后才缓存结果。
        val out = (priority + refined).distinct()
        if (fullLoaded) synchronized(singleLetterCache) { singleLetterCache[c] = out }
        out
    }

    // 字池频次：max(字自身词频, 字的语言模型频次×0.1)；字不属本音节主读音时减半。
    private fun charPoolFreq(ch: Char, syl: String): Int {
        val wordish = data.wordFreq[ch.toString()] ?: 0
        val common = lmScaled(data.uniChar[ch] ?: 0) * 0.10
        val f = maxOf(wordish, common.toInt())
        val own = data.charToSyl[ch]
        return if (own == null || own == syl) f else (f * 0.5).toInt()
    }

    // 把语言模型计数换算到词频尺度。
    private fun lmScaled(count: Int): Int = (count * (1.2225763E8 / data.lmTotal)).toInt()

    // 候选展示用：内置 Hot 上浮，不覆盖更高内置频；全无则用构词字常用度兜底。
    internal fun curatedFreq(w: String, hotOk: Boolean = true): Int {
        val f = freqOf(w)
        // hotOk=false 或 HOT_NO_LIFT 中的词不吃 Hot 上浮。
        val hot = if (hotOk && w !in HOT_NO_LIFT) (data.hotFreq[w] ?: 0) else 0
        return when {
            hot > 0 -> maxOf(f, hot)
            f > 0 -> f
            // This is reached when the Hot entry is zero or Hot lift is disallowed, and it gives a
            // fixed 5000.
            data.hotFreq.containsKey(w) -> 5000
            else -> w.length * 8 * charCommonness(w) / 100
        }
    }

    // 兜底词的“常用度百分比”(1=生僻字组成 … 100=全常用)：按构成字的码表频次查档。
    private fun charCommonness(w: String): Int {
        if (w.isEmpty()) return 1
        var s = 0
        for (c in w) {
            val f = lmScaled(data.uniChar[c] ?: 0)
            // The score is the average tier. Example: two characters in the 100 and 8 tiers give
            // (100 + 8) / 2 = 54.
            s += if (f >= 100_000) 100 else if (f >= 10_000) 60 else if (f >= 1_000) 25 else if (f >= 100) 8 else 1
        }
        return maxOf(1, s / w.length)
    }

    /**
     * The +1 keeps the logarithm finite for characters with no count.
     */
    private fun logUni(ch: String): Double = ln((data.uni[ch] ?: 0) + 1.0) - ln(data.lmTotal)

    private fun logBi(prev: String, next: String): Double {
        val c = data.bi[prev]?.get(next) ?: 0
        val u = data.uni[prev] ?: 0
        // An unseen pair falls back to the unigram log probability minus 2.0, so it always scores
        // below the plain unigram.
        return if (c > 0 && u > 0) ln(c.toDouble() / u.toDouble()) else logUni(next) - 2.0
    }

    // 三元：有前两词证据时按 P = 0.8·P(三) + 0.2·P(二) 插值，否则退回二元；
    // 再叠本机用户“同前词续词”计数。
    private fun logTri(p2: String, p1: String, c: String): Double = logTriBase(p2, p1, c).let { base ->
        val u = userBi[p1]?.get(c)
        // Example: a user count of 3 adds 0.7·ln 4 ≈ 0.97 to the log score.
        if (u != null) base + 0.7 * ln(u + 1.0) else base
    }

    private fun logTriBase(p2: String, p1: String, c: String): Double {
        if (p2.isEmpty()) return logBi(p1, c)
        val tc = (data.tri[p2 + p1] ?: return logBi(p1, c))[c] ?: return logBi(p1, c)
        val denom = data.bi[p2]?.get(p1) ?: 0
        if (denom <= 0) return logBi(p1, c)
        // Example: trigram ratio 0.5 and bigram probability 0.1 give ln(0.8·0.5 + 0.2·0.1) =
        // ln(0.42).
        return ln(0.8 * (tc.toDouble() / denom.toDouble()) + (1.0 - 0.8) * exp(logBi(p1, c)) + 1e-9)
    }

    private fun bestCharForSyllable(syl: String, isFullMode: Boolean): String {
        if (isFullMode) {
            return data.rankedChars(syl).firstOrNull()?.toString()
                ?: (data.chars[syl]?.firstOrNull()?.toString() ?: "")
        }
        return data.chars[syl]?.firstOrNull()?.toString() ?: ""
    }

    // 看似拼写异体：同长、差异字显著冷门，且另有词频超过其 10 倍的基词 ⇒ 归为异体。
    private fun variantKeys(keys: List<String>): Set<String> {
        if (keys.size < 2) return emptySet()
        val freq = keys.associateWith { freqOf(it) }
        val brands = brandWords
        val out = HashSet<String>()
        for (k in keys) {
            if (k in brands) continue  // 品牌/专名不算异体
            val f = freq[k]!!
            // The 10L factor makes the product a Long, so a very large frequency cannot overflow
            // Int. The test is strict, so two words of equal frequency never mark each other as
            // variants.
            if (keys.any { o -> freq[o]!! > 10L * f && isVariantOf(k, o) }) out.add(k)
        }
        return out
    }

    private fun isVariantOf(w: String, base: String): Boolean {
        if (w.length != base.length || w == base) return false
        var diff = 0
        for (i in w.indices) if (w[i] != base[i]) {
            diff++
            // 差异位上基词的字须远比异体的字常用（至少 9 倍）。
            val fw = data.uniChar[w[i]] ?: 0
            val fb = data.uniChar[base[i]] ?: 0
            // If neither character has a count, 0 < 0 is false and this position does not rule the
            // pair out.
            if (fb.toDouble() < fw * 9.0) return false
        }
        // At least one position must differ and at least one must match, so single-character words
        // never count as variants.
        return diff in 1 until w.length
    }

    // 候选统一评分：log 频次 + 先验，未覆盖全部输入时按未覆盖比例扣分，再叠选字记忆与词对加分。
    private fun unifiedScore(item: PoolItem, fullLen: Int, t9: Boolean = false): Double {
        val sel = maxOf(selectionFreq[item.text] ?: 0, dictated[item.text] ?: 0)
        // For T9, a remembered selection raises the frequency floor instead of adding the separate
        // ln(sel+1)+6 bonus used below.
        val f = if (t9 && sel > 0) {
            maxOf(item.freq, selectionStrength(sel) * 200000.0)
        } else {
            maxOf(item.freq, 1.0)
        }
        var s = ln(f) + item.prior
        if (item.consume < fullLen) {
            val uncovered = (fullLen - item.consume).toDouble() / fullLen
            // The penalty runs from -3 (almost fully covered) to -6. Example: half the input
            // uncovered gives (0.5 + 1)·-3 = -4.5.
            s += (uncovered * 1.0 + 1.0) * -3.0
        }
        if (!t9 && sel > 0) {
            s += ln(sel + 1.0) + 6.0
        }
        return s + pairBoost(item.text)
    }

    // 去重取每个文本的最高分，排序后叠模型残差（shadow 模式下只记录对比），最后截取前 limit 个。
    private fun rankPool(
        pool: List<PoolItem>,
        fullLen: Int,
        limit: Int = 120,
        inputKey: String = "",
        layout: RankContract.Layout? = null,
        t9: Boolean = false,
    ): List<PyCandidate> {
        val best = HashMap<String, PoolItem>()
        val score = HashMap<String, Double>()
        val order = HashMap<String, Int>()
        val keys = ArrayList<String>()
        for (it in pool) {
            // Empty texts never enter the ranking.
            if (it.text.isEmpty()) continue
            val sc = unifiedScore(it, fullLen, t9)
            val cur = score[it.text]
            if (cur == null) {
                order[it.text] = keys.size
                keys.add(it.text)
                score[it.text] = sc
                best[it.text] = it
            } else if (sc > cur) {
                score[it.text] = sc
                best[it.text] = it
            }
        }
        // Equal scores keep the order of first appearance in the pool, so the ranking is stable.
        keys.sortWith(compareByDescending<String> { score[it] }.thenBy { order[it] })
        val pass = rankModelDelta(keys, best, score, order, fullLen, layout, inputKey)
        val delta = pass?.delta
        val shadow = delta != null && shadowMode
        val pinned = if (delta != null) rankPinned(keys, best, inputKey) else emptySet()
        if (delta != null && !shadow) {
            applyDelta(keys, score, order, delta, pinned)
        }
        sinkVariants(keys, score, order)
        if (pass != null && layout != null) {
            // In shadow mode this snapshot records the order actually shown, without the delta
            // applied.
            lastSnapshot = RankSnapshot(inputKey, layout, pass.features, keys.take(minOf(keys.size, 32)))
        }
        if (shadow) {
            val top = minOf(keys.size, 32)
            val shownOrder = keys.take(top)
            // keys and score are copied, so the shadow reordering leaves the displayed order and
            // its scores untouched.
            val shadowKeys = ArrayList(keys)
            val shadowScore = HashMap(score)
            applyDelta(shadowKeys, shadowScore, order, delta!!, pinned)
            sinkVariants(shadowKeys, shadowScore, order)
            lastShadow = ShadowRanking(inputKey, shownOrder, shadowKeys.take(top))
        }
        return keys.take(limit).map {
            // consume is capped at fullLen so a candidate never reports more input than was typed.
            PyCandidate(it, minOf(best[it]!!.consume, fullLen), corrected = best[it]!!.corrected)
        }
    }
}
