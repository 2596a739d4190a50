/*
 * Turns dictated text into word counts. segment splits each run of consecutive Han characters with
 * a Viterbi search over a caller-supplied log probability. count tallies the resulting words
 * across texts, and merge adds new tallies into stored ones under a cap. charPairs counts adjacent
 * Han character pairs without any segmentation. All functions keep no state and build fresh maps.
 */
package com.sellatro.app.learn

/**
 * 听写词典化——学习来源「听写」的纯函数核心。
 *
 * 把听写原文切成中文词，累计出现次数；累计达 MIN_COUNT 次才算转正，一次性内容挡在外。
 *
 * 无 Android 依赖、可 JUnit：词表概率以回调注入。算法为确定性
 * （维特比：词用词表概率、单字 fallback，单字不收；只收 2..4 字中文词）。
 */
object DictatedWords {

    private const val MIN_LEN = 2
    private const val MAX_LEN = 4

    /**
     * Covers only the block U+4E00..U+9FFF, so characters in extension blocks, like punctuation,
     * end a run.
     */
    private fun cjk(c: Char): Boolean = c in '\u4E00'..'\u9FFF'

    /** 单字 fallback 的（大负）log 概率。 */
    private const val SINGLE_CHAR_SCORE = -20.0

    /** [merge] 中每词计数的默认上限。 */
    const val CAP = 60

    /** 造词对计数上限。 */
    const val PAIR_CAP = 50

    /** 转正阈值：累计出现 ≥ 此值的词才转正（2 = 偶尔一说的内容被挡在外）。 */
    const val MIN_COUNT = 2

    /**
     * 维特比切分：每个连续汉字段独立解码，段间永不跨（决不把「了你」等伪词跨标点拼出），
     * 保证输出的每个词都是该段汉字的连续子串。
     *
     * @param logProb 词的词表 log 概率；登录→Double，未登录→null（由 DP 退回单字 fallback）
     */
    fun segment(text: String, logProb: (String) -> Double?): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < text.length) {
            if (!cjk(text[i])) { i++; continue }
            var j = i
            while (j < text.length && cjk(text[j])) j++
            if (j - i >= 2) segmentRun(text.substring(i, j), logProb, out)
            i = j
        }
        return out
    }

    private fun segmentRun(run: String, logProb: (String) -> Double?, out: MutableList<String>) {
        val n = run.length
        val best = DoubleArray(n + 1) { Double.NEGATIVE_INFINITY }
        val from = IntArray(n + 1)
        best[0] = 0.0
        for (e in 1..n) {
            // Each position first assumes a single-character step, so best[e] is always finite and
            // the backtrack always reaches 0.
            best[e] = best[e - 1] + SINGLE_CHAR_SCORE
            from[e] = e - 1
            for (l in MIN_LEN..minOf(MAX_LEN, e)) {
                val lp = logProb(run.substring(e - l, e)) ?: continue
                val v = best[e - l] + lp
                // Strictly greater keeps the single-character path or the shorter candidate on
                // ties. For example, in a 4-character run where only the whole run is in the
                // lexicon, scoring -8, best[4] = -8 beats 4 × -20 = -80.
                if (v > best[e]) { best[e] = v; from[e] = e - l }
            }
        }
        // 回溯：只收 2..4 字的词边（单字 fallback 不收）；段内从尾到头
        val words = ArrayList<String>()
        var e = n
        while (e > 0) {
            val b = from[e]
            if (e - b >= MIN_LEN) words.add(run.substring(b, e))
            e = b
        }
        out.addAll(words.asReversed())
    }

    /** 把多段听写原文切出的词累计进「词→计数」表。 */
    fun count(texts: Iterable<String>, logProb: (String) -> Double?): Map<String, Int> {
        val m = HashMap<String, Int>()
        for (t in texts) for (w in segment(t, logProb)) m[w] = (m[w] ?: 0) + 1
        return m
    }

    /**
     * 听写里相邻汉字对（与词长无关）的出现次数。
     */
    fun charPairs(texts: Iterable<String>): Map<String, Int> {
        val m = HashMap<String, Int>()
        for (t in texts) {
            for (i in 1 until t.length) {
                if (cjk(t[i - 1]) && cjk(t[i])) {
                    val k = t.substring(i - 1, i + 1)
                    m[k] = (m[k] ?: 0) + 1
                }
            }
        }
        return m
    }

    /** 把新增计数并入已有计数表（每词封顶 cap，负数按 0 计）。 */
    fun merge(a: Map<String, Int>, b: Map<String, Int>, cap: Int = CAP): Map<String, Int> {
        val m = HashMap<String, Int>(a)
        // Negative additions count as zero. For example, a stored 58 plus 5 is capped to 60.
        for ((w, c) in b) m[w] = minOf(cap, (m[w] ?: 0) + maxOf(0, c))
        return m
    }
}
