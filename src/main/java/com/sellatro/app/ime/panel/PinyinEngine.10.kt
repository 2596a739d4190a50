package com.sellatro.app.ime.panel

import kotlin.math.min

object PinyinEngine {

    @Volatile
    private var coreLoaded = false

    internal var data = PinyinData()

    internal var typoMinFreq = 300
    internal var typoSecondRatio = 30
    internal var typoInsMinFreq = 300
    internal var typoInsRatio = 30

    private fun sentenceDecodeFullScoredRunLm(prefix: String, seg: String): Double {
        var s = 0.0
        val last = prefix.lastOrNull()?.toString() ?: ""
        val prev2 = if (prefix.length >= 2) prefix[prefix.length - 2].toString() else ""
        s += segmentLmScore(seg, last, prev2)
        // A sentence may not open with one of these trailing particles without a 2.0 penalty.
        if (prefix.isEmpty() && "吗呢吧嘛咯喽啦".contains(seg[0])) s -= 2.0
        return s
    }

    private fun sentenceDecodeFullScoredRunPush(
        c: Array<ArrayList<Pair<Double, String>>>,
        k: Int,
        q: Int,
        sc: Double,
        t: String,
    ) {
        // The same text reached by different splits is kept once, with its best score.
        val idx = c[q].indexOfFirst { it.second == t }
        if (idx >= 0) {
            if (sc > c[q][idx].first) c[q][idx] = sc to t
            return
        }
        // Once k entries exist, a new one only replaces the current lowest-scoring entry, and only
        // if it beats it.
        if (c[q].size < k) c[q].add(sc to t)
        else {
            var mi = 0
            for (j in 1 until c[q].size) if (c[q][j].first < c[q][mi].first) mi = j
            if (sc > c[q][mi].first) c[q][mi] = sc to t
        }
    }

    /**
     * 整段 [full] 多路 beam（只走词库连续切分与逐字，不用 [t9DecodeScored] 散拼拼长句）。
     * 逐字链上，字为本音首选时加 0.5，若落在整句最后一字则改加 2。
     */
    private fun sentenceDecodeFullScoredRun(full: String, k: Int): List<T9SentenceAlt> {
        val n = full.length
        // Input outside 6..64 characters, or k below 1, yields no alternatives rather than a
        // partial decode.
        if (n !in 6..64 || k < 1) return emptyList()
        // c[q] holds at most k (score, text) pairs for the prefix full[0, q); c[0] seeds the empty
        // sentence.
        val c = Array(n + 1) { ArrayList<Pair<Double, String>>(k + 1) }
        c[0].add(0.0 to "")
        for (p in 0 until n) {
            if (c[p].isEmpty()) continue
            for ((s, t) in c[p].toList()) {
                var q2 = p + 2
                // Dictionary keys span 2 to 12 letters; single letters go through the per-syllable
                // loop below.
                for (q in q2..min(n, p + 12)) {
                    val k2 = full.substring(p, q)
                    val ex = data.words[k2]
                    if (ex != null) {
                        for (w in ex.take(6)) {
                            val sc = s + logEffProb(w) + sentenceDecodeFullScoredRunLm(t, w) +
                                if (w.length >= 2) w.length.toDouble() else 0.0
                            sentenceDecodeFullScoredRunPush(c, k, q, sc, t + w)
                        }
                    }
                    data.hotByKey[k2]?.take(4)?.forEach { h ->
                        if (ex == null || !ex.contains(h)) {
                            // A hot entry counts here only when this exact substring is its
                            // primary key.
                            if (data.primaryKey(h) == k2) {
                                val sc = s + logEffProb(h) + sentenceDecodeFullScoredRunLm(t, h) + h.length
                                sentenceDecodeFullScoredRunPush(c, k, q, sc, t + h)
                            }
                        }
                    }
                }
                // Syllables of up to 6 letters are tried, longest first.
                for (len in min(6, n - p) downTo 1) {
                    val syl = full.substring(p, p + len)
                    if (syl !in data.syllables) continue
                    val q = p + len
                    val pref = preferredCharForSyllable(syl)
                    for (ch in data.chars[syl]?.take(6).orEmpty()) {
                        val cs = ch.toString()
                        val pb = if (cs == pref) { if (q == n) 2.0 else 0.5 } else 0.0
                        sentenceDecodeFullScoredRunPush(c, k, q, s + logUniProb(cs) + sentenceDecodeFullScoredRunLm(t, cs) + pb, t + cs)
                    }
                }
            }
        }
        // This is empty when no split consumes the whole input.
        return c[n].sortedByDescending { it.first }.map { (sc, t) -> T9SentenceAlt(t, sc) }
    }

    /** 句尾语气词：按声母取对应的字。 */
    private fun tailToneCharForInitial(c: Char): String = when (c) {
        'm' -> "吗"
        'n' -> "呢"
        'b' -> "吧"
        'l' -> "了"
        else -> ""
    }

    /**
     * 整段全拼音节 → DP 选最优句，兼顾词库整词与逐字衔接的语言模型分。
     */
    private fun sentenceDecode(sylls: List<String>): String {
        val n = sylls.size
        if (n == 0) return ""
        // -1e18 marks an unreached state; path[i] == null is the actual reachability test.
        val dp = DoubleArray(n + 1) { -1e18 }
        val path = arrayOfNulls<String>(n + 1)
        dp[0] = 0.0
        path[0] = ""
        for (i in 0 until n) {
            if (path[i] == null) continue
            val prev = path[i]!!
            val lastC = prev.lastOrNull()?.toString() ?: ""
            val prevPrevC = if (prev.length >= 2) prev[prev.length - 2].toString() else ""
            val maxLen = min(8, n - i)
            // 多字整词：逐步延伸（含 k=1），词频起算 + LM 缝接 → 与逐字链只在「更顺」时胜出
            for (k in 1..maxLen) {
                val key = sylls.subList(i, i + k).joinToString("")
                val cands = data.words[key] ?: continue
                for (w in cands.take(4)) {
                    // Only words with one character per syllable fit the DP step of k syllables.
                    if (w.length != k) continue
                    val fw = freqOf(w)
                    // A word with a known frequency gains 2.4 per syllable (3 syllables → 7.2); an
                    // unknown one gets a flat 2.4.
                    val unique = if (fw > 0) 2.4 * k else 2.4
                    val state = dp[i] + segmentLmScore(w, lastC, prevPrevC) + unique
                    if (state > dp[i + k]) {
                        dp[i + k] = state
                        path[i + k] = path[i] + w
                    }
                }
            }
            // 逐字：每个音节取 [rankedChars] 前 6 字
            for (ch in data.rankedChars(sylls[i]).take(6)) {
                val cs = ch.toString()
                val addC = segmentLmScore(cs, lastC, prevPrevC)
                val st2 = dp[i] + addC
                if (st2 > dp[i + 1]) {
                    dp[i + 1] = st2
                    path[i + 1] = path[i] + cs
                }
            }
        }
        // Empty when no word or character chain covers every syllable.
        return path[n] ?: ""
    }

    private fun segmentLmScore(seg: String, prevChar: String, prev2Char: String = ""): Double {
        var s = 0.0
        var a = prev2Char
        var b = prevChar
        for (i in seg.indices) {
            val cur = seg[i].toString()
            // With no previous character a unigram is used; at the start of a segment the trigram
            // may get an empty first context.
            s += if (b.isEmpty()) logUni(cur) else logTri(a, b, cur)
            a = b
            b = cur
        }
        return s
    }

    // ── T9 ───────────────────────────────────────────────────────────────

    /** [t9DecodeUncached] 实际计算次数；缓存命中不增 */
    private var t9DecodeComputes = 0

    private fun t9InitialLetters(digit: Char): String {
        val letters = PinyinData.DIGIT_TO_LETTERS[digit] ?: return ""
        // Only letters that begin some syllable are kept; an unmapped digit gives none.
        return letters.filter { l -> data.syllables.any { it.startsWith(l) } }
    }

    private fun pushT9Path(layer: MutableList<T9Beam>, from: T9Beam, seg: String, isSyllable: Boolean, longCode: Boolean) {
        val ch = if (isSyllable) bestCharForSyllable(seg, longCode) else seg
        if (ch.isEmpty()) return
        var add = if (from.last.isNotEmpty()) logBi(from.last, ch) else logUni(ch)
        // A bare initial letter costs 2.5 more than a full syllable.
        if (!isSyllable) add -= 2.5
        layer.add(
            T9Beam(
                letters = from.letters + seg,
                last = ch,
                score = from.score + add,
                head = from.head.ifEmpty { seg },
            )
        )
    }

    private fun t9DecodeScored(digits: String): List<T9Beam> {
        // Lookup and store are separate locked sections, so concurrent misses may both compute;
        // the later store wins.
        synchronized(t9BeamCache) { t9BeamCache[digits]?.let { return it } }
        return t9DecodeUncached(digits).also { res ->
            synchronized(t9BeamCache) { t9BeamCache[digits] = res }
        }
    }

    private fun t9DecodeUncached(digits: String): List<T9Beam> {
        synchronized(t9BeamCache) { t9DecodeComputes++ }
        val n = digits.length
        if (n == 0) return emptyList()
        val beam = 12
        // Apostrophes count toward this length.
        val longCode = n > 10
        val c = Array(n + 1) { ArrayList<T9Beam>() }
        c[0].add(T9Beam("", "", 0.0, ""))
        for (p in 0 until n) {
            if (c[p].isEmpty()) continue
            // A layer is trimmed to 12 before it expands; the final layer is cut to 36 on return.
            if (c[p].size > beam) {
                // 只在超宽时裁剪
                val trimmed = c[p].sortedByDescending { it.score }.take(beam)
                c[p].clear()
                c[p].addAll(trimmed)
            }
            if (digits[p] == '\'') {
                // An apostrophe passes every beam on unchanged and consumes one position.
                c[p + 1].addAll(c[p])
                continue
            }
            for (st in c[p].toList()) {
                for (len in 1..min(6, n - p)) {
                    val sub = digits.substring(p, p + len)
                    data.sylByDigits[sub]?.take(6)?.forEach { syl ->
                        pushT9Path(c[p + len], st, syl, true, longCode)
                    }
                }
                for (l in t9InitialLetters(digits[p])) {
                    pushT9Path(c[p + 1], st, l.toString(), false, longCode)
                }
            }
        }
        return c[n].sortedByDescending { it.score }.take(beam * 3)
    }

    fun t9Decode(digits: String): List<String> {
        val out = mutableListOf<String>()
        val seen = HashSet<String>()
        for (b in t9DecodeScored(digits)) {
            if (out.size >= 12) break
            // Up to 12 distinct letter strings, in score order.
            if (seen.add(b.letters)) out.add(b.letters)
        }
        return out
    }

    fun t9Heads(digits: String): List<String> {
        // Returns nothing until the core data is loaded.
        if (!coreLoaded) return emptyList()
        // '\'' 分段后不做整串首词推断
        val d = digits.substringBefore('\'').filter { it in '2'..'9' }
        if (d.isEmpty()) return emptyList()
        val base = t9HeadsRaw(d)
        // Any apostrophe other than a trailing one leaves the raw order untouched.
        if (digits.trimEnd('\'').contains('\'')) return base
        val lead = t9Spelling(digits).substringBefore('\'')
        // The spelled lead moves to the front only if it is already among the heads.
        return if (lead in base && base.firstOrNull() != lead) listOf(lead) + base.filter { it != lead } else base
    }

    private fun t9HeadsRaw(d: String): List<String> {
        // The insertion-ordered set keeps each head at its highest-scoring position.
        val heads = linkedSetOf<String>()
        for (b in t9DecodeScored(d)) {
            heads.add(b.head)
        }
        return heads.toList()
    }

    internal fun t9HeadsRawForTest(digits: String): List<String> =
        t9HeadsRaw(digits.substringBefore('\'').filter { it in '2'..'9' })
}
