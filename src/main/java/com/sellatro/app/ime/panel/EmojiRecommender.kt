package com.sellatro.app.ime.panel

/**
 * 上下文 emoji 推荐引擎（纯函数，无 Android 依赖 → 可单测）。取文本最后一个子句的结尾短语，
 * 匹配 emoji 标签和 [RULES]/[RELATED_RULES]，最长短语优先，同长再比规则分。推荐结果以带
 * emojiTrigger 标记的 PyCandidate 插入候选列表。
 */
object EmojiRecommender {
    private val rules: List<EmojiRule> = RULES + RELATED_RULES

    /** 句尾语气字：子句未命中时逐个去掉末尾的这些字再试。 */
    private const val MODAL_TAIL = "啊呀啦哦喔哟呢呐噢吧了"
    /** rules 的短语预先 normalize，免每次现算。 */
    private val normalizedPhrases: List<Pair<EmojiRule, List<String>>> by lazy {
        rules.map { r -> r to r.phrases.map { normalize(it) } }
    }
    private val labelToEmoji: Map<String, String> =
        EMOJI_ITEMS.associate { it.label to it.emoji }

    /** emoji 标签与规则短语（normalize 后）去重后的总数。 */
    val triggerCount: Int by lazy {
        (EMOJI_ITEMS.map { it.label } + rules.flatMap { r -> r.phrases.map { normalize(it) } })
            .toSet().size
    }

    /** 所有规则短语与 emoji 标签的集合。 */
    internal val allTriggers: Set<String> by lazy {
        (rules.flatMap { it.phrases } + EMOJI_ITEMS.map { it.label }).toSet()
    }

    private const val NEGATION =
        "[不没未别无莫勿]|禁止|拒绝|取消"
    private val NEGATION_RE = NEGATION.toRegex()
    private val CLAUSE_SPLIT = "[，,。.!！；;\n]".toRegex()
    private val PUNCT = "[！!。.，,～~]".toRegex()

    fun isEmojiOnly(text: String): Boolean {
        val s = text.trim()
        var any = false
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            i += Character.charCount(cp)
            // Modifiers, joiners and keycaps alone do not count as emoji, so a string of only
            // these returns false.
            if (cp == 0xFE0F || cp == 0xFE0E || cp == 0x200D || cp == 0x20E3 ||
                (cp in 0x1F3FB..0x1F3FF)) {
                continue
            }
            val emojiPlane = cp in 0x1F000..0x1FAFF
            val basic = cp in 0x2600..0x27BF
            val isRule = cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 ||
                cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299 || cp == 0x2B50 ||
                cp == 0x2B55 || cp == 0x231A || cp == 0x231B
            if (emojiPlane || basic || isRule) {
                any = true
                continue
            }
            return false
        }
        return any
    }

    /**
     * 子句感知推荐入口：按逗号、句号、叹号、分号、换行切分文本，取最后一个非空子句推荐；
     * 该子句无命中且末字是语气字时删去末字重试（最多 4 次），返回首个命中。
     */
    fun recommend(text: String, usage: List<EmojiUsage>): EmojiRecommendation? {
        // Trailing punctuation leaves blank pieces after the split; lastOrNull skips them.
        val clause = text.trim().split(CLAUSE_SPLIT).lastOrNull { it.isNotBlank() }.orEmpty()
        var n = normalize(clause)
        if (n.isEmpty()) return null
        repeat(4) {
            recommendNormalized(n, usage)?.let { return it }
            if (n.last() !in MODAL_TAIL) return null
            n = n.dropLast(1)
            if (n.isEmpty()) return null
        }
        return null
    }

    /**
     * 先精确匹配 emoji 标签，再按规则短语最长匹配（全等，或至少两字的后缀）；前缀含否定词、
     * 或短语以小写字母开头却有前缀时不算命中。规则 emojis 为空时不推荐。
     */
    private fun recommendNormalized(n: String, usage: List<EmojiUsage>): EmojiRecommendation? {
        // An exact emoji label match returns before any rule is checked, whatever the rule phrase
        // lengths.
        labelToEmoji[n]?.let { return EmojiRecommendation(it, n, listOf(it)) }

        var best: EmojiRule? = null
        var bestTrigger = ""
        var bestScore = -1
        for ((rule, phrases) in normalizedPhrases) {
            for (p in phrases) {
                val isExact = n == p
                // A one-char phrase can only match exactly, never as a suffix.
                val isSuffixOk = p.length >= 2 && n.endsWith(p)
                if (!isExact && !isSuffixOk) continue
                val pre = n.substring(0, n.length - p.length)
                if (pre.isNotEmpty()) {
                    if (NEGATION_RE.containsMatchIn(pre)) continue
                    val c = p.first()
                    // A Latin phrase must be the whole clause, so it never matches the tail of a
                    // longer word.
                    if (c in 'a'..'z') continue
                }
                // A longer phrase always wins unless a rule's score is 1000 or more: a 3-char
                // phrase with score 0 gives 3000 and beats a 2-char phrase with score 500 (2500).
                // Because the comparison is strict, ties keep the earlier rule, and RULES come
                // before RELATED_RULES.
                val s = p.length * 1000 + rule.score
                if (s > bestScore) { bestScore = s; best = rule; bestTrigger = p }
            }
        }
        val r = best ?: return null
        if (r.emojis.isEmpty()) return null
        val ordered = orderByUsage(bestTrigger, r.emojis, usage)
        return EmojiRecommendation(ordered.first(), bestTrigger, ordered)
    }

    /** 该 trigger 下变体里用户选得最多（同次数时最近选过）的排第一，其余保持原顺序。 */
    private fun orderByUsage(trigger: String, emojis: List<String>, usage: List<EmojiUsage>): List<String> {
        val pick = HashMap<String, Long>()
        for (u in usage) {
            if (normalize(u.trigger) == trigger && u.emoji in emojis) {
                // Count dominates and last only breaks ties, as long as last stays below 10^13.
                // Count is capped at 99 in recordInto, so the maximum of about 9.9e14 plus last
                // fits easily in a Long.
                pick[u.emoji] = u.count * 10_000_000_000_000L + u.last
            }
        }
        return emojis.sortedWith(
            compareByDescending<String> { pick[it] ?: 0L }
                .thenBy { emojis.indexOf(it) },
        )
    }

    /**
     * 过滤掉已带 emojiTrigger 的候选和 emoji-only 候选，按情况在 idx 1（或 holdTop3 守住的
     * 候选之后）插一个上下文推荐 emoji。
     *
     * composing=true 时按首选候选文字推荐；composing=false 时按 [trigger] 推荐。无法插入
     * （关闭 / 过滤后为空 / 无命中 / 不可渲染）时返回过滤后的列表。
     */
    fun decorate(
        cands: List<PyCandidate>,
        key: String,
        composing: Boolean,
        trigger: String,
        enabled: Boolean,
        usage: List<EmojiUsage>,
        renderable: (String) -> Boolean = { true },
        holdTop3: Set<String> = emptySet(),
    ): List<PyCandidate> {
        // 去掉上一轮插入的推荐（带 emojiTrigger）和 emoji-only 候选，只留有字候选。
        val filtered = cands.filter { it.emojiTrigger == null && !isEmojiOnly(it.text) }
        if (!enabled || filtered.isEmpty()) return filtered
        if (filtered[0].text.isEmpty()) return filtered  // 首选为空
        if (composing) {
            if (filtered[0].pred || filtered[0].corrected) return filtered  // 拼音联想/纠错头
            // 只在首选用满全部拼音时插入。
            if (filtered[0].consume <= 0 || filtered[0].consume != key.length) return filtered
        }

        val src = if (composing) filtered[0].text else trigger
        val rec = recommend(src, usage) ?: return filtered
        if (!renderable(rec.emoji)) return filtered  // 渲染不了的 emoji 不插
        val expr = PyCandidate(
            text = rec.emoji, consume = if (composing) key.length else 0,
            pred = !composing, emojiTrigger = rec.trigger)
        // 位置 1、2 上的候选在 holdTop3 里时，emoji 插到它们之后；否则插在 idx 1。
        val idx = if (holdTop3.isNotEmpty()) {
            var ix = 1
            for (j in 1 until 3) {
                val s = filtered.getOrNull(j)
                // If only slot 2 is held, ix becomes 3, so the emoji also skips slot 1.
                if (s != null && s.text in holdTop3) ix = j + 1
            }
            ix
        } else 1
        // When idx exceeds the list size, take returns the whole list and the emoji goes at the
        // end.
        return filtered.take(idx) + expr + filtered.drop(idx)
    }

    /** 去空白/标点 + 小写，句尾命中用。 */
    internal fun normalize(s: String): String = s.trim().lowercase().replace(PUNCT, "")

    /**
     * 纯函数：记录一次 (trigger, emoji) 选择，同键 count++（封顶 99）并刷新 last，
     * 按 last、count 降序保留前 300 条。
     */
    fun recordInto(
        rows: List<EmojiUsage>, trigger: String, emoji: String, now: Long,
    ): List<EmojiUsage> {
        if (trigger.isEmpty() || emoji.isEmpty()) return rows
        val hit = rows.firstOrNull { it.trigger == trigger && it.emoji == emoji }
        val next = if (hit != null) {
            // Identity comparison updates only the first matching row, even if equal rows repeat.
            rows.map { if (it === hit) it.copy(count = minOf(99, it.count + 1), last = now) else it }
        } else {
            rows + EmojiUsage(trigger, emoji, 1, now)
        }
        // Newest rows sort first, so the 300 cap drops the least recently used.
        return next
            .sortedWith(compareByDescending<EmojiUsage> { it.last }.thenByDescending { it.count })
            .take(300)
    }
}
