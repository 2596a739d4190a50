package com.sellatro.app.learn

/**
 * 自动专名学习 —— 从转写历史中「不是已识别词」的汉字段里抽取**潜在新词**。
 *
 * 这是纯函数（抽取/统计），不做 IO。
 *
 * ## 算法
 * 1. **提炼连续汉字段**：从每条语音文本里抽出连续汉字块（[hanRunsOf]）。
 * 2. **找出 gap（连续未识别汉字子串）**：用 [isKnownWord] 谓词按最长匹配标出长度 2..[MAX_KNOWN_LEN] 的已识别词；
 *    已识别词和虚词之间的连续未识别汉字段就是 **gap**，同时记下它的左邻词（prev）。
 * 3. **gap 内枚举子串候选**：gap 内长度 2..[MAX_TERM_LEN] 的所有连续子串都记一票。
 *
 * ## 噪声抑制
 * - 单字不作为候选（避免给"的/是/我"等高频虚词累积词频），虚词会结束当前 gap。
 * - gap 长度 / 子串长度都卡上限（[MAX_GAP_LEN] / [MAX_TERM_LEN]），避免把跨多词的长段落当专名。
 * - 「频次门槛 [MIN_FREQ]」：候选至少出现 3 次才保留（避开偶发误识）。
 *   **例外**：若该 term 命中 isContact，跳过频次门槛。
 */
object VoiceTermExtractor {

    /** 一个候选词及其出处和左邻词。 */
    data class Contribution(
        /** 该 contribution 来自哪条语音。 */
        val sourceId: String,
        /** 提议记词频的候选字串。 */
        val term: String,
        /** 该候选所在 gap 的左邻词（可能为 null）。 */
        val prev: String?,
    )

    /**
     * 从 [records] 抽取学习候选项 + 累计，**但**只返回 freq ≥ [MIN_FREQ] 或 term 命中 [isContact] 的子集。
     *
     * @param records (语音 id, 文本) 列表。
     * @param isKnownWord 给定子串能否被当成「已识别词」的谓词 —— 已识别词不算 gap。
     * @param isContact 给定候选是否命中联系人的谓词 —— 命中即使 freq < [MIN_FREQ] 也保留。
     */
    fun extract(
        records: List<Pair<String, String>>,
        isKnownWord: (String) -> Boolean,
        isContact: (String) -> Boolean,
    ): List<Contribution> {
        // freq 表在前 (一轮扫描) + 过滤 (二轮) 两轮做，避免一次扫描里还没扫完全部就过滤 freq 不准。
        val freq = HashMap<String, Int>()
        val raw = ArrayList<Contribution>()
        for ((id, text) in records) {
            for (han in hanRunsOf(text)) {
                for ((gap, prev) in gapsOf(han, isKnownWord)) {
                    for (term in windowsOf(gap)) {
                        // Overlapping windows each count, and a term repeated within one gap or
                        // across records counts every time.
                        freq[term] = (freq[term] ?: 0) + 1
                        raw.add(Contribution(id, term, prev))
                    }
                }
            }
        }
        /**
         * One Contribution per occurrence survives, so a term at freq 3 yields three entries,
         * while a contact term passes even at freq 1.
         */
        return raw.filter { c -> isContact(c.term) || (freq[c.term] ?: 0) >= MIN_FREQ }
    }

    /** 抽所有连续汉字块（U+4E00..U+9FFF，含单字）。 */
    internal fun hanRunsOf(text: String): List<String> {
        val out = ArrayList<String>()
        val buf = StringBuilder()
        for (ch in text) {
            // Only the basic CJK block counts; any other character, punctuation and digits
            // included, ends the run.
            if (ch in '\u4e00'..'\u9fff') {
                buf.append(ch)
            } else {
                if (buf.isNotEmpty()) { out.add(buf.toString()); buf.setLength(0) }
            }
        }
        if (buf.isNotEmpty()) out.add(buf.toString())
        return out
    }

    /**
     * 一个 run 内部切分：按最长匹配（长度 2..4）找出已识别词，其他未识别字累积成 gap。
     *   - 已识别词或虚词单字都会结束当前 gap。
     *   - 只保留长度 2..[MAX_GAP_LEN] 的 gap，并附上它的左邻词 prev。
     *   - prev 取最近的非虚词已识别词，或最近一个长度 2..4 的 gap。
     */
    internal fun gapsOf(
        run: String,
        isKnownWord: (String) -> Boolean,
    ): List<Pair<String, String?>> {
        val out = ArrayList<Pair<String, String?>>()
        val gap = StringBuilder()
        // 句首还没有左邻词时 prev 为 null。
        var prev: String? = null
        // A gap is paired with prev before it may replace prev, so each gap carries the neighbour
        // to its left. Gaps of 5..8 are recorded but never become prev, and an empty or one-char
        // flush changes nothing.
        fun flushGap() {
            val g = gap.toString()
            gap.setLength(0)
            // gap 长度 2..8 才记（跨更多词的长段落不当专名）。
            if (g.length in 2..MAX_GAP_LEN) out.add(g to prev)
            // 长度 2..4 的 gap 也作为下一个 gap 的左邻。
            if (g.length in (MIN_KNOWN_LEN)..MAX_KNOWN_LEN) prev = g
        }
        var i = 0
        while (i < run.length) {
            // 最长匹配优先的已识别子串（长度 2..MAX_KNOWN_LEN）。
            var hit = 0
            // Longest first, so a known four-char word wins over its two-char prefix. Single chars
            // are never looked up, so they can only end up as stop words or gap chars.
            for (len in minOf(MAX_KNOWN_LEN, run.length - i) downTo 2) {
                if (isKnownWord(run.substring(i, i + len))) { hit = len; break }
            }
            if (hit > 0) {
                flushGap()
                val known = run.substring(i, i + hit)
                // 虚词不更新 prev。
                if (known !in STOP_WORDS) prev = known
                i += hit
                continue
            }
            // The stop-word check runs after the known-word lookup, so a stop char inside a known
            // word stays part of that word.
            if (run[i].toString() in STOP_WORDS) {
                // 当前字符是虚词 → 把前面累积的 gap flush + 跳过这一个字。
                flushGap()
                i += 1
                continue
            }
            gap.append(run[i]); i += 1
        }
        flushGap()
        return out
    }

    /** gap 内长度 [MIN_TERM_LEN]..[MAX_TERM_LEN] 的全部连续子串 —— 单字不切（避免给"的/是/我"等虚词累积词频）。 */
    internal fun windowsOf(gap: String): List<String> {
        val out = ArrayList<String>()
        // A 5-char gap gives 4 + 3 + 2 = 9 windows, and an 8-char gap gives 7 + 6 + 5 = 18.
        for (len in MIN_TERM_LEN..minOf(MAX_TERM_LEN, gap.length)) {
            for (s in 0..(gap.length - len)) out.add(gap.substring(s, s + len))
        }
        return out
    }

    private const val MIN_TERM_LEN = 2
    private const val MAX_TERM_LEN = 4
    /** 已识别词的最小长度。 */
    private const val MIN_KNOWN_LEN = 2
    /** 已识别词的最大长度。 */
    private const val MAX_KNOWN_LEN = 4
    /** gap 的最大长度：超过的不记（避免把跨多个词的长段落误当专名）。 */
    private const val MAX_GAP_LEN = 8
    /** 频次门槛：候选词至少出现 MIN_FREQ 次才保留。 */
    const val MIN_FREQ = 3

    /** 虚词：遇到即结束当前 gap，也不作为左邻词。 */
    private val STOP_WORDS = setOf(
        /* 通用虚词 */ "的", "了", "和", "与", "在", "是", "就", "都", "也", "很", "把", "被",
        /* 介副连词 */ "给", "对", "从", "到", "为", "着", "过", "吧", "呢", "啊", "呀", "吗",
        /* 连词 */ "但", "而", "或", "及", "等",
        /* 主语 / 代词 / 指示 */ "我", "你", "他", "她", "它", "这", "那",
    )
}
