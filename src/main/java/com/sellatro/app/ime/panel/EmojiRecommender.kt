/*
 * Suggests an emoji for the phrase being typed and splices it into the input-method candidate
 * list. decorate filters the incoming candidates and picks a source string: the top candidate
 * while composing, otherwise the given trigger. It passes that string to recommend, which cuts out
 * the last clause, normalizes it and retries after stripping trailing modal particles.
 * recommendNormalized tries an exact emoji label first and then scores every rule phrase, and
 * orderByUsage moves the user's most-picked variant to the front. Usage history is a plain list
 * that callers pass in and get back updated from recordInto; the object itself only holds lookup
 * tables built from RULES, RELATED_RULES and EMOJI_ITEMS.
 */
package com.sellatro.app.ime.panel

/**
 * 上下文 emoji 推荐引擎（纯函数，无 Android 依赖 → 可单测）。取文本最后一个子句的结尾短语，
 * 匹配 emoji 标签和 [RULES]/[RELATED_RULES]，最长短语优先，同长再比规则分。推荐结果以带
 * emojiTrigger 标记的 PyCandidate 插入候选列表。
 */
object EmojiRecommender {
    /**
     * RULES come first in this list, so when two phrases tie on score in recommendNormalized, the
     * earlier rule keeps the win, because only a strictly greater score replaces the current best.
     */
    private val rules: List<EmojiRule> = RULES + RELATED_RULES

    /** 句尾语气字：子句未命中时逐个去掉末尾的这些字再试。 */
    private const val MODAL_TAIL = "啊呀啦哦喔哟呢呐噢吧了"
    /** rules 的短语预先 normalize，免每次现算。 */
    private val normalizedPhrases: List<Pair<EmojiRule, List<String>>> by lazy {
        rules.map { r -> r to r.phrases.map { normalize(it) } }
    }
    /**
     * Labels are used as they stand, without normalize, so a label only hits when it equals the
     * already-normalized clause; if two items share a label, associate keeps the later one.
     */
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

    /**
     * recommendNormalized applies this with containsMatchIn to the whole prefix in front of a
     * matched phrase, so a negation anywhere before the phrase blocks it, not only one directly
     * next to it.
     */
    private const val NEGATION =
        "[不没未别无莫勿]|禁止|拒绝|取消"
    private val NEGATION_RE = NEGATION.toRegex()
    /**
     * Inside the brackets '.' is a literal full stop. Question marks are not separators, so text
     * joined only by a question mark stays in one clause.
     */
    private val CLAUSE_SPLIT = "[，,。.!！；;\n]".toRegex()
    /**
     * Question marks are not removed, which lets phrases such as "???" still match; spaces inside
     * the text are not removed either.
     */
    private val PUNCT = "[！!。.，,～~]".toRegex()

    /**
     * Walks the trimmed text by code point so surrogate pairs count as one symbol. It returns true
     * only if at least one accepted code point is present and every other one is accepted or
     * skipped; empty or whitespace-only text gives false.
     */
    fun isEmojiOnly(text: String): Boolean {
        val s = text.trim()
        var any = false
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            i += Character.charCount(cp)
            // These code points are passed over without setting any, so text made only of them is
            // not emoji-only, yet they may sit between accepted ones.
            if (cp == 0xFE0F || cp == 0xFE0E || cp == 0x200D || cp == 0x20E3 ||
                (cp in 0x1F3FB..0x1F3FF)) {
                continue
            }
            // Two contiguous ranges accepted as emoji, checked before the single-value list below.
            val emojiPlane = cp in 0x1F000..0x1FAFF
            val basic = cp in 0x2600..0x27BF
            // Single code points outside both ranges that are accepted as well.
            val isRule = cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 ||
                cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299 || cp == 0x2B50 ||
                cp == 0x2B55 || cp == 0x231A || cp == 0x231B
            if (emojiPlane || basic || isRule) {
                any = true
                continue
            }
            // Any other code point, such as a letter, digit or inner space, makes the whole text
            // not emoji-only at once.
            return false
        }
        return any
    }

    /**
     * 子句感知推荐入口：按逗号、句号、叹号、分号、换行切分文本，取最后一个非空子句推荐；
     * 该子句无命中且末字是语气字时删去末字重试（最多 4 次），返回首个命中。
     */
    fun recommend(text: String, usage: List<EmojiUsage>): EmojiRecommendation? {
        // lastOrNull skips the empty piece after a trailing separator, so "好的。" yields "好的"; text
        // with no separator is its own clause.
        val clause = text.trim().split(CLAUSE_SPLIT).lastOrNull { it.isNotBlank() }.orEmpty()
        var n = normalize(clause)
        // Checked before the loop because n.last() below throws on an empty string.
        if (n.isEmpty()) return null
        // Five attempts: the original clause plus up to four trimmed ones. Example: "好困啊呀" misses,
        // drops 呀; "好困啊" misses, drops 啊; "好困" then matches the phrase 好困 exactly.
        repeat(5) {
            recommendNormalized(n, usage)?.let { return it }
            // Only a modal particle as the last character justifies another try; any other final
            // character ends the search with no result.
            if (n.last() !in MODAL_TAIL) return null
            n = n.dropLast(1)
            // Stops when the clause was made only of particles, again keeping n.last() from
            // running on an empty string.
            if (n.isEmpty()) return null
        }
        return null
    }

    /**
     * 先精确匹配 emoji 标签，再按规则短语最长匹配（全等，或至少两字的后缀）；前缀含否定词、
     * 或短语以小写字母开头却有前缀时不算命中。规则 emojis 为空时不推荐。
     */
    private fun recommendNormalized(n: String, usage: List<EmojiUsage>): EmojiRecommendation? {
        // A clause equal to an emoji label wins outright before any rule scoring and returns a
        // one-element list that usage never reorders.
        labelToEmoji[n]?.let { return EmojiRecommendation(it, n, listOf(it)) }

        // bestScore starts at -1 so any match, even from a rule with score 0, is taken.
        var best: EmojiRule? = null
        var bestTrigger = ""
        var bestScore = -1
        for ((rule, phrases) in normalizedPhrases) {
            for (p in phrases) {
                val isExact = n == p
                // One-character phrases such as 笑 or 牛 can only match the whole clause; longer
                // ones may also match as a suffix.
                val isSuffixOk = p.length >= 2 && n.endsWith(p)
                if (!isExact && !isSuffixOk) continue
                // pre is whatever stands before the phrase; it is empty for an exact match, so
                // exact matches skip both checks below.
                val pre = n.substring(0, n.length - p.length)
                if (pre.isNotEmpty()) {
                    // Example: for "不开心" the suffix 开心 has prefix 不 and is skipped, while the
                    // exact phrase 不开心 in the sad rule scores 3000 and gives 😢 first.
                    if (NEGATION_RE.containsMatchIn(pre)) continue
                    val c = p.first()
                    // Latin phrases only count when they stand alone, so "hi" is not taken from
                    // the end of "sushi".
                    if (c in 'a'..'z') continue
                }
                // Every rule score here is at most 100, below the 1000 step, so phrase length
                // dominates. Example: "太开心了" scores 4000 in the broad happy rule but 4100 in the
                // score-100 rule for that phrase, so 🥳 leads.
                val s = p.length * 1000 + rule.score
                // Strictly greater, so among equal scores the first pair in normalizedPhrases
                // stays best.
                if (s > bestScore) { bestScore = s; best = rule; bestTrigger = p }
            }
        }
        val r = best ?: return null
        // A matched rule with no emojis yields nothing; ordered.first() below needs at least one
        // element.
        if (r.emojis.isEmpty()) return null
        val ordered = orderByUsage(bestTrigger, r.emojis, usage)
        // The trigger returned is the normalized phrase, which decorate stores on the inserted
        // candidate.
        return EmojiRecommendation(ordered.first(), bestTrigger, ordered)
    }

    /** 该 trigger 下变体里用户选得最多（同次数时最近选过）的排第一，其余保持原顺序。 */
    private fun orderByUsage(trigger: String, emojis: List<String>, usage: List<EmojiUsage>): List<String> {
        // Weight is count times 10^13 plus last. With count capped at 99 by recordInto the product
        // stays well inside Long, and while last stays below 10^13 a higher count always ranks
        // first. Example: count 3, last 5 beats count 2, last 9.
        val pick = HashMap<String, Long>()
        for (u in usage) {
            // Stored triggers are normalized before comparing, since rows keep the trigger exactly
            // as recordInto received it; if several rows hit the same emoji, the last one
            // processed sets its weight.
            if (normalize(u.trigger) == trigger && u.emoji in emojis) {
                pick[u.emoji] = u.count * 10_000_000_000_000L + u.last
            }
        }
        // Unused emojis get weight 0 and keep list order through the indexOf tie-break; a
        // duplicated emoji keeps both copies, which share the index of its first occurrence.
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
        // Even when disabled, the filtered list is returned, so a suggestion inserted on an
        // earlier pass disappears.
        if (!enabled || filtered.isEmpty()) return filtered
        if (filtered[0].text.isEmpty()) return filtered  // 首选为空
        // While composing, predictive or corrected heads are skipped, and the top candidate must
        // consume the entire key; the consume <= 0 test also rules out an empty key, where a zero
        // consume would otherwise equal key.length.
        if (composing) {
            if (filtered[0].pred || filtered[0].corrected) return filtered  // 拼音联想/纠错头
            // 只在首选用满全部拼音时插入。
            if (filtered[0].consume <= 0 || filtered[0].consume != key.length) return filtered
        }

        // An empty trigger normalizes to an empty clause, so recommend returns null and the
        // filtered list comes back unchanged.
        val src = if (composing) filtered[0].text else trigger
        val rec = recommend(src, usage) ?: return filtered
        if (!renderable(rec.emoji)) return filtered  // 渲染不了的 emoji 不插
        // While composing, the emoji consumes the whole key like the candidate it sits beside;
        // otherwise it consumes nothing and is flagged pred. Its emojiTrigger is what lets the
        // filter above remove it on the next call.
        val expr = PyCandidate(
            text = rec.emoji, consume = if (composing) key.length else 0,
            pred = !composing, emojiTrigger = rec.trigger)
        // 位置 1、2 上的候选在 holdTop3 里时，emoji 插到它们之后；否则插在 idx 1。
        val idx = if (holdTop3.isNotEmpty()) {
            // Example: filtered [A, B, C, D] with holdTop3 = {B} gives idx 2 and [A, B, emoji, C,
            // D]; if only C is held, idx is 3 even though B is not. Missing positions read as null
            // through getOrNull.
            var ix = 1
            for (j in 1 until 3) {
                val s = filtered.getOrNull(j)
                if (s != null && s.text in holdTop3) ix = j + 1
            }
            ix
        } else 1
        // take and drop tolerate idx past the end, so with a single filtered candidate the emoji
        // is simply appended.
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
        // Empty inputs return rows untouched: not re-sorted and not trimmed to 300.
        if (trigger.isEmpty() || emoji.isEmpty()) return rows
        // Keys compare raw strings, so the same phrase passed with different case or punctuation
        // forms separate rows; orderByUsage normalizes when reading them back.
        val hit = rows.firstOrNull { it.trigger == trigger && it.emoji == emoji }
        val next = if (hit != null) {
            // The identity check updates only that one row, even if equal rows exist; the count
            // stops at 99.
            rows.map { if (it === hit) it.copy(count = minOf(99, it.count + 1), last = now) else it }
        } else {
            rows + EmojiUsage(trigger, emoji, 1, now)
        }
        // Most recent first, so the row just written sorts to the top whenever now is the largest
        // timestamp; the 300 cap then drops the least recent rows. Example: 300 rows plus a new
        // key make 301, and the oldest is cut.
        return next
            .sortedWith(compareByDescending<EmojiUsage> { it.last }.thenByDescending { it.count })
            .take(300)
    }

    /**
     * Separate lookup with no clause splitting, negation check or scoring. It lowercases the
     * trimmed text, keeps punctuation, and accepts a phrase found anywhere in it; text under two
     * characters returns an empty list.
     */
    fun recommend(text: String): List<String> {
        val normalized = text.trim().lowercase()
        if (normalized.length < 2) return emptyList()

        // Insertion-ordered set, so results follow rule order and no emoji repeats.
        val seen = linkedSetOf<String>()

        // 1. 精确匹配 (优先级最高)
        for (rule in RULES) {
            // Each rule adds at most one emoji: the first of its emojis not yet seen, after which
            // the labelled break leaves the rule. If all its emojis are already present, later
            // phrases of that rule find nothing new either.
            outer@ for (kw in rule.phrases) {
                if (normalized.contains(kw)) {
                    for (e in rule.emojis) { if (seen.add(e)) break@outer }
                }
            }
        }
        // 2. 关联匹配 (短词拓展)
        if (seen.isEmpty()) {
            for (rule in RELATED_RULES) {
                outer@ for (kw in rule.phrases) {
                    if (normalized.contains(kw)) {
                        for (e in rule.emojis) { if (seen.add(e)) break@outer }
                    }
                }
            }
        }
        // Every rule is scanned before the cut, so the first three in rule order are kept however
        // many matched.
        return seen.take(3)
    }
}

// ══════════════════════════════════════════════════════════════════
// 精确匹配规则
// ══════════════════════════════════════════════════════════════════

internal val RULES = listOf(
    EmojiRule(listOf("行吧"), listOf("😐"), score = 100),
    EmojiRule(listOf("绝绝子"), listOf("👍"), score = 100),
    EmojiRule(listOf("来杯咖啡", "想喝咖啡"), listOf("☕"), score = 100),
    EmojiRule(listOf("想喝奶茶", "喝奶茶"), listOf("🧋"), score = 100),
    EmojiRule(listOf("困了", "好困", "困死了", "睡啦", "我睡了", "先睡了", "去睡了", "我要睡觉了", "该睡觉了", "睡觉去"), listOf("😴"), score = 100),
    EmojiRule(listOf("生气", "很生气", "好生气", "太生气了", "好气哦", "恼火"), listOf("😠"), score = 100),
    EmojiRule(listOf("气死我了", "气死了", "气炸了", "火冒三丈"), listOf("😡"), score = 100),
    EmojiRule(listOf("想吐", "反胃"), listOf("🤢"), score = 100),
    EmojiRule(listOf("泪流满面", "哭哭", "呜呜", "呜呜呜"), listOf("😭"), score = 100),
    EmojiRule(listOf("哈哈大笑", "哈哈哈大笑"), listOf("😄"), score = 100),
    EmojiRule(listOf("下雨", "下雨了", "雨好大", "雨太大了", "记得带伞"), listOf("🌧️"), score = 100),
    EmojiRule(listOf("晴天", "天晴了", "天气真好", "好天气", "出太阳了", "太阳好大", "注意防晒"), listOf("☀️"), score = 100),
    EmojiRule(listOf("好热", "热死了", "太热了"), listOf("🥵"), score = 100),
    EmojiRule(listOf("好冷", "冷死了", "太冷了", "注意保暖"), listOf("🥶"), score = 100),
    EmojiRule(listOf("下雪", "下雪了", "雪好大"), listOf("❄️"), score = 100),
    EmojiRule(listOf("刮风了", "风好大", "台风来了"), listOf("🌬️"), score = 100),
    EmojiRule(listOf("阴天", "天气不好", "雾好大"), listOf("☁️"), score = 100),
    EmojiRule(listOf("打雷了", "雷好大"), listOf("⚡"), score = 100),
    EmojiRule(listOf("加油", "冲呀", "冲冲冲", "稳住"), listOf("💪"), score = 100),
    EmojiRule(listOf("没事的"), listOf("🫂"), score = 100),
    EmojiRule(listOf("明天见", "晚点聊"), listOf("👋"), score = 100),
    EmojiRule(listOf("我裂开了", "裂开", "社死", "社死了"), listOf("😓"), score = 100),
    EmojiRule(listOf("无语", "太无语了", "真无语", "沉默了", "我沉默了"), listOf("😑"), score = 100),
    EmojiRule(listOf("生日快乐"), listOf("🎂"), score = 100),
    EmojiRule(listOf("抱抱", "抱抱你", "抱一下"), listOf("🫂"), score = 100),
    EmojiRule(listOf("哈哈", "哈哈哈", "哈哈哈哈", "哈哈哈哈哈", "大笑"), listOf("😄"), score = 100),
    EmojiRule(listOf("大哭", "嚎啕大哭", "放声大哭", "哭泣", "哭了", "我哭了", "哭死", "哭死了", "想哭", "要哭了", "好想哭", "哭得稀里哗啦"), listOf("😭"), score = 100),
    EmojiRule(listOf("尴尬", "好尴尬", "尴尬了", "尴尬死了", "太尴尬了"), listOf("😓"), score = 100),
    EmojiRule(listOf("哈哈", "哈哈哈", "哈哈哈哈", "笑死", "笑死我了", "太好笑了", "笑不活了", "绷不住了", "乐死了", "笑疯了", "笑麻了", "笑喷了", "笑出声了", "好好笑", "真好笑", "真逗", "太逗了", "逗死了", "笑死我", "我笑了", "我裂开了", "绝了哈哈", "哈哈哈哈哈", "笑死哈哈", "笑不行了", "笑到不行", "笑得不行", "笑得肚子疼", "笑到肚子疼", "这也太好笑了"), listOf("😄", "😂", "😆"), score = 0),
    EmojiRule(listOf("开心", "很开心", "好开心", "真开心", "太开心了", "超级开心", "特别开心", "开心死了", "开心坏了", "开心就好", "今天开心", "高兴", "很高兴", "好高兴", "真高兴", "太高兴了", "超级高兴", "特别高兴", "高兴坏了", "高兴就好", "美滋滋", "乐呵呵", "乐开花了", "心情很好", "心情不错", "心情超好", "爽到了", "舒服了", "满足了", "幸福"), listOf("😄", "🥳", "😄"), score = 0),
    EmojiRule(listOf("太开心了"), listOf("🥳", "😄", "🎉"), score = 100),
    EmojiRule(listOf("好的", "好呀", "好啊", "好哒", "好滴", "好嘞", "收到", "收到了", "明白了", "知道了", "可以", "可以的", "没问题", "行", "行的", "行吧", "安排", "安排上", "就这么办", "就这样", "同意", "赞同", "允许", "确认", "确认收到", "明白", "了解", "ok", "okay", "okok"), listOf("👌", "✅", "👍"), score = 0),
    EmojiRule(listOf("谢谢", "谢谢你", "谢谢啦", "谢谢呀", "谢了", "太感谢了", "非常感谢", "真的感谢", "辛苦了", "辛苦啦", "辛苦你了", "麻烦你了", "多谢", "感谢", "感谢你", "感谢啦", "感激", "感激不尽", "谢啦", "谢咯", "谢啦谢啦", "谢谢老师", "谢谢老板", "谢谢大家", "感谢大家", "多亏你了", "帮大忙了", "太感谢你了", "有劳了", "劳驾了"), listOf("🙏", "😊", "🌹"), score = 0),
    EmojiRule(listOf("晚安", "晚安啦", "晚安呀", "晚安咯", "早点睡", "早点休息", "睡啦", "我睡了", "先睡了", "去睡了", "困了", "好困", "困死了", "我要睡觉了", "该睡觉了", "明天见", "明早见", "做个好梦", "好梦", "睡个好觉", "好好休息", "别熬夜", "早点休息哦", "晚安安", "先休息了", "我要休息了", "睡觉去", "躺了", "下线睡觉", "晚点聊"), listOf("🌙", "😴", "🛌"), score = 0),
    EmojiRule(listOf("爱你", "爱你哦", "爱你呀", "爱你哟", "好爱你", "真的爱你", "太爱你了", "最爱你了", "爱死你了", "喜欢你", "好喜欢你", "真的喜欢你", "太喜欢了", "喜欢死了", "想你", "好想你", "真的想你", "特别想你", "想死你了", "抱抱", "抱抱你", "抱一下", "亲亲", "亲一个", "么么", "么么哒", "比心", "心动了", "永远爱你", "爱你们"), listOf("❤️", "😍", "😘"), score = 0),
    EmojiRule(listOf("难过", "很难过", "好难过", "太难过了", "伤心", "很伤心", "好伤心", "太伤心了", "哭了", "我哭了", "哭死", "想哭", "要哭了", "泪目", "破防了", "心碎了", "心痛", "好心疼", "委屈", "太委屈了", "不开心", "心情不好", "emo了", "我emo了", "绷不住", "好惨", "太惨了", "难受", "好难受", "遗憾"), listOf("😢", "😭", "💔"), score = 0),
    EmojiRule(listOf("生气", "很生气", "好生气", "太生气了", "气死我了", "气死了", "无语", "太无语了", "真无语", "服了", "我服了", "离谱", "太离谱了", "过分了", "太过分了", "烦死了", "好烦", "好烦啊", "烦人", "别烦我", "火大", "火冒三丈", "忍不了了", "气炸了", "我裂开", "别惹我", "受不了了", "好气哦", "气鼓鼓", "恼火"), listOf("😤", "😠", "💢"), score = 0),
    EmojiRule(listOf("真的吗", "真的假的", "不会吧", "不会是真的吧", "天啊", "我的天", "我天", "omg", "ohmygod", "居然", "竟然", "太惊讶了", "震惊", "震惊了", "惊呆了", "惊到了", "吓我一跳", "吓死我了", "太夸张了", "不可思议", "离大谱", "绝绝子", "我去", "我靠", "哇", "哇哦", "哇塞", "妈呀", "救命", "真的假的啊"), listOf("😳", "😮", "🤯"), score = 0),
    EmojiRule(listOf("为什么", "为啥", "怎么了", "怎么会", "怎么回事", "什么意思", "啥意思", "不懂", "看不懂", "没看懂", "不明白", "想不明白", "好奇怪", "真奇怪", "怪怪的", "疑惑", "有点疑惑", "问号", "？？？", "???", "what", "what?", "wtf", "咋回事", "这咋办", "怎么办", "该怎么办", "求解", "求问", "求解释"), listOf("🤔", "❓", "🧐"), score = 0),
    EmojiRule(listOf("尴尬", "好尴尬", "尴尬了", "尴尬死了", "太尴尬了", "社死", "社死了", "我裂开了", "裂开", "麻了", "人麻了", "沉默了", "我沉默了", "不知道说啥", "不知道说什么", "不知道怎么回", "好吧", "行吧", "算了", "算了吧", "随便吧", "就这样吧", "摆烂", "躺平", "寄了", "完蛋了", "完了", "没救了", "好丢脸", "丢人了", "不好意思", "抱歉"), listOf("😓", "😅", "😐"), score = 0),
    EmojiRule(listOf("太棒了", "好棒", "真棒", "棒极了", "厉害", "太厉害了", "真厉害", "好厉害", "牛", "太牛了", "真牛", "666", "6666", "牛啊", "绝了", "绝绝子", "好强", "太强了", "真强", "优秀", "太优秀了", "完美", "太完美了", "干得漂亮", "漂亮", "稳", "太稳了", "拿下", "赢了", "封神"), listOf("💯", "💯", "👍"), score = 0),
    EmojiRule(listOf("恭喜", "恭喜你", "恭喜发财", "恭喜恭喜", "太好了", "好消息", "有好消息", "成功了", "做到了", "过了", "通过了", "拿到了", "中奖了", "发财了", "升职了", "毕业了", "结婚了", "生日快乐", "新年快乐", "节日快乐", "开业大吉", "大吉大利", "万事如意", "心想事成", "加油", "冲呀", "冲冲冲", "庆祝一下", "值得庆祝", "开心庆祝"), listOf("🎉", "🥳", "🎉"), score = 0),
    EmojiRule(listOf("加油", "加油啊", "加油呀", "加油哦", "冲", "冲啊", "冲呀", "冲冲冲", "你可以的", "一定可以", "相信你", "支持你", "挺住", "稳住", "别放弃", "继续努力", "努力加油", "一起加油", "好好干", "勇敢一点", "别怕", "没事的", "会好的", "祝你顺利", "一切顺利", "顺顺利利", "好运", "祝好运", "必胜", "必过"), listOf("💪", "🍀", "✊"), score = 0),
    EmojiRule(listOf("饿了", "好饿", "饿死了", "想吃", "想吃饭", "吃饭了", "去吃饭", "开饭了", "吃好吃的", "好想吃", "想喝奶茶", "喝奶茶", "来杯咖啡", "想喝咖啡", "吃火锅", "想吃火锅", "吃烧烤", "想吃烧烤", "点外卖", "叫外卖", "吃点东西", "好想喝", "馋了", "馋死了", "干饭", "干饭人", "开吃", "吃吃吃", "美食", "好吃"), listOf("😋", "🍜", "🍔"), score = 0),
    EmojiRule(listOf("下雨了", "下雨", "雨好大", "雨太大了", "晴天", "天晴了", "天气真好", "好天气", "出太阳了", "太阳好大", "好热", "热死了", "太热了", "好冷", "冷死了", "太冷了", "下雪了", "下雪", "雪好大", "刮风了", "风好大", "雾好大", "天气不好", "阴天", "打雷了", "雷好大", "台风来了", "注意保暖", "注意防晒", "记得带伞"), listOf("🌧️", "☀️", "❄️"), score = 0),
    EmojiRule(listOf("早安", "早上好", "早呀", "早啊", "早安呀", "中午好", "午安", "下午好", "晚上好", "嗨", "你好", "你好呀", "哈喽", "hello", "hi", "hey", "在吗", "在不在", "来了", "我来了", "好久不见", "好久不见呀", "见到你真好", "拜拜", "拜", "先走了", "回头见", "待会见", "一会见", "回见"), listOf("👋", "😊", "☀️"), score = 0),
    EmojiRule(listOf("没事", "没关系", "不要紧", "没事的", "别担心", "不用担心", "别着急", "不着急", "慢慢来", "可以理解", "理解你", "我懂", "我明白", "抱抱你", "都会好的", "会过去的", "别难过", "别伤心", "别哭", "不怪你", "算我的", "辛苦你了", "你已经很棒了", "别内耗", "放轻松", "深呼吸", "稳住", "别慌", "不慌", "没问题的"), listOf("🫂", "😊", "❤️"), score = 0),
    EmojiRule(listOf("再见", "拜拜", "拜拜啦", "拜拜呀", "先走了", "先撤了", "下次见", "明天见", "改天见", "回头见", "回见", "晚点聊", "一会聊", "待会聊", "先忙了", "去忙了", "我先忙", "不聊了", "下线了", "走啦", "撤了", "溜了", "先这样", "保重", "路上小心", "到家说", "注意安全", "回头聊", "下回聊", "bye"), listOf("👋", "😊", "🌟"), score = 0)
)

// ══════════════════════════════════════════════════════════════════════════════════
// 关联词典（短词拓展）
// ══════════════════════════════════════════════════════════════════════════════════

internal val RELATED_RULES = listOf(
    EmojiRule(listOf("笑", "大笑了", "笑了"), listOf("😄"), score = 50),
    EmojiRule(listOf("哭", "哭啊"), listOf("😭"), score = 50),
    EmojiRule(listOf("困", "睡", "午休", "休息了"), listOf("😴"), score = 50),
    EmojiRule(listOf("吃饭", "吃午饭", "吃晚饭", "吃早餐", "饿", "肚子饿", "肚子饿了"), listOf("😋"), score = 50),
    EmojiRule(listOf("爱"), listOf("❤️"), score = 50),
    EmojiRule(listOf("亲"), listOf("😘"), score = 50),
    EmojiRule(listOf("怒"), listOf("😠"), score = 50),
    EmojiRule(listOf("汗", "冒汗", "出汗"), listOf("😓"), score = 50),
    EmojiRule(listOf("泪"), listOf("😢"), score = 50),
    EmojiRule(listOf("快乐", "欢乐", "欢喜", "喜悦", "愉快", "愉悦", "愉快极了", "心情好", "心花怒放", "喜笑颜开", "笑容满面", "开开心心", "高高兴兴", "喜滋滋", "乐滋滋", "乐坏了", "乐翻了", "乐死我了", "笑掉大牙", "开怀大笑", "捧腹大笑", "开心极了", "高兴极了", "开心快乐", "开心呢"), listOf("😄"), score = 50),
    EmojiRule(listOf("笑出眼泪", "笑到流泪", "笑得流泪", "笑着流泪", "笑哭了", "笑哭我了", "笑得眼泪都出来了", "眼泪都笑出来了"), listOf("😂"), score = 50),
    EmojiRule(listOf("笑翻了", "笑趴了", "笑得打滚", "笑到打滚", "笑得满地打滚", "笑到停不下来", "笑疯我了", "笑喷我了"), listOf("🤣"), score = 50),
    EmojiRule(listOf("笑一笑", "笑一个", "笑笑", "微微一笑", "甜甜一笑", "会心一笑", "露出微笑", "温柔一笑", "笑眯眯", "笑嘻嘻"), listOf("😊"), score = 50),
    EmojiRule(listOf("害羞了", "好害羞", "羞涩", "羞羞", "羞答答", "腼腆", "有点害羞", "小害羞", "脸红了", "羞红了脸"), listOf("☺️"), score = 50),
    EmojiRule(listOf("眨眨眼", "眨个眼", "眨一下眼", "wink", "抛媚眼", "眨眼睛"), listOf("😉"), score = 50),
    EmojiRule(listOf("好喜欢", "喜欢", "喜欢极了", "心动不已", "心动不如行动", "心动的感觉", "心动瞬间", "眼冒爱心", "爱不释手", "一见钟情"), listOf("😍"), score = 50),
    EmojiRule(listOf("甜蜜", "甜甜蜜蜜", "好幸福", "幸福满满", "幸福感", "满满的爱", "被爱包围", "宠爱", "溺爱", "被宠爱", "暖心", "好暖心", "心里暖暖的"), listOf("🥰"), score = 50),
    EmojiRule(listOf("亲你", "亲一口", "亲亲你", "亲一下", "亲一下你", "么么哒哒", "送你飞吻", "给你飞吻", "飞个吻", "kiss"), listOf("😘"), score = 50),
    EmojiRule(listOf("我爱你", "我喜欢你", "我想你", "想念", "想念你", "思念", "思念你", "爱心满满", "送你爱心", "红心", "小心心", "爱你一万年", "最喜欢你", "喜欢上你", "想你了", "爱你爱你"), listOf("❤️"), score = 50),
    EmojiRule(listOf("抱一个", "抱紧", "抱紧你", "拥抱你", "给你抱抱", "送你抱抱", "抱抱我", "摸摸头", "安慰", "安慰你", "别委屈", "受委屈了", "心疼你", "心疼死了", "抱紧自己", "互相拥抱"), listOf("🫂"), score = 50),
    EmojiRule(listOf("张开怀抱", "热情拥抱", "大大的拥抱", "给个拥抱", "来个拥抱", "拥抱一下"), listOf("🤗"), score = 50),
    EmojiRule(listOf("偷偷笑", "偷着乐", "偷乐", "忍不住偷笑", "捂嘴笑", "掩嘴笑", "窃喜", "暗自开心"), listOf("🤭"), score = 50),
    EmojiRule(listOf("邪魅一笑", "嘿嘿嘿", "坏笑一下", "狡黠一笑", "得意一笑", "狡猾一笑", "偷偷得意"), listOf("😏"), score = 50),
    EmojiRule(listOf("悲伤", "悲痛", "伤感", "心酸", "酸楚", "哭鼻子", "掉眼泪", "流眼泪", "眼泪汪汪", "眼含泪水", "默默流泪", "潸然泪下", "眼泪掉下来", "泪水", "忍不住流泪"), listOf("😢"), score = 50),
    EmojiRule(listOf("痛哭", "痛哭流涕", "失声痛哭", "哭得很惨", "哭得好惨", "哭惨了", "哭成泪人", "哭成狗", "嚎啕", "痛哭一场", "哭个不停", "大哭一场", "哭到停不下来", "泪如雨下", "泪如泉涌", "哭得不行", "呜呜呜呜", "哇哇大哭"), listOf("😭"), score = 50),
    EmojiRule(listOf("感动", "好感动", "太感动了", "感动了", "感动哭了", "热泪盈眶", "感动得哭了", "感激涕零", "忍住眼泪", "眼眶湿润", "眼眶红了", "喜极而泣", "含泪", "点滴感动"), listOf("🥹"), score = 50),
    EmojiRule(listOf("不高兴", "郁闷", "低落", "心情低落", "闷闷不乐", "垂头丧气", "沮丧", "伤心难过", "心情很差", "心情差", "一点也不开心", "不太开心", "很不开心", "高兴不起来", "开心不起来", "不怎么开心"), listOf("😔"), score = 50),
    EmojiRule(listOf("伤透心了", "心都碎了", "伤透了心", "失恋", "失恋了", "心碎一地", "扎心", "扎心了", "太扎心了", "伤心欲绝", "肝肠寸断", "心如刀割"), listOf("💔"), score = 50),
    EmojiRule(listOf("可怜兮兮", "可怜巴巴", "楚楚可怜", "求求你", "求求了", "求你了", "委屈巴巴", "可怜一下我", "求抱抱", "求安慰", "可怜可怜我", "好委屈"), listOf("🥺"), score = 50),
    EmojiRule(listOf("失落", "很失落", "好失落", "失望了", "好失望", "太失望了", "大失所望", "失望透顶", "失望极了", "扫兴", "真扫兴", "有点失望"), listOf("😞"), score = 50),
    EmojiRule(listOf("担忧", "忧虑", "忧心忡忡", "忧心", "焦虑", "好担心", "很担心", "担心你", "放心不下", "忐忑", "心里没底", "有点担心"), listOf("😟"), score = 50),
    EmojiRule(listOf("紧张了", "好紧张", "很紧张", "太紧张了", "紧张死了", "紧张兮兮", "紧张到冒汗", "冒冷汗", "冷汗直冒", "手心冒汗", "惶恐不安"), listOf("😰"), score = 50),
    EmojiRule(listOf("尬住", "尬住了", "尴尬癌", "犯尴尬癌了", "尴尬到脚趾抠地", "脚趾抠地", "太尬了", "好尬", "尬笑", "满头汗", "满头大汗", "汗颜", "无地自容", "丢脸", "丢脸了", "赔不是", "对不住"), listOf("😓"), score = 50),
    EmojiRule(listOf("捂住脸", "捂着脸", "手捂脸", "扶额", "扶额叹息", "扶额叹气", "没眼看", "没脸看", "没脸见人", "捂脸哭笑", "笑着捂脸"), listOf("🤦"), score = 50),
    EmojiRule(listOf("无话可说", "无言以对", "哑口无言", "无言", "无语凝噎", "整无语了", "我真服了", "彻底无语", "懒得说了", "无话可讲"), listOf("😑"), score = 50),
    EmojiRule(listOf("翻白眼", "翻个白眼", "白眼翻上天", "白眼给你", "不想理你", "懒得理你"), listOf("🙄"), score = 50),
    EmojiRule(listOf("不爽", "很不爽", "好不爽", "不满", "很不满", "不满意", "讨厌", "讨厌你", "真讨厌", "嫌弃", "好嫌弃", "嫌弃你", "厌烦", "厌倦"), listOf("😒"), score = 50),
    EmojiRule(listOf("发火", "发脾气", "愤愤不平", "恼怒", "气愤", "愤慨", "气恼", "恼羞成怒", "越想越气", "真生气", "生闷气", "气人", "太气人了", "气到我了"), listOf("😠"), score = 50),
    EmojiRule(listOf("暴怒", "大怒", "怒火中烧", "怒不可遏", "勃然大怒", "气急败坏", "怒气冲冲", "怒发冲冠", "怒火冲天", "气炸", "气爆炸了", "气死个人", "气死我啦"), listOf("😡"), score = 50),
    EmojiRule(listOf("惊奇", "好惊讶", "很惊讶", "令人惊讶", "大吃一惊", "出乎意料", "意想不到", "没想到", "想不到", "万万没想到", "好意外", "太意外了"), listOf("😮"), score = 50),
    EmojiRule(listOf("震撼", "好震撼", "太震撼了", "震撼到了", "惊掉下巴", "震惊我了", "目瞪口呆", "惊得目瞪口呆", "脑子炸了", "脑袋炸了"), listOf("🤯"), score = 50),
    EmojiRule(listOf("恐惧", "恐慌", "害怕了", "好害怕", "很害怕", "太害怕了", "怕了", "我怕了", "吓到了", "吓坏了", "胆战心惊", "提心吊胆"), listOf("😨"), score = 50),
    EmojiRule(listOf("惊恐", "惊恐万分", "尖叫了", "吓死", "吓死了", "吓死我", "吓得尖叫", "惊声尖叫", "惊叫", "魂都吓飞了"), listOf("😱"), score = 50),
    EmojiRule(listOf("不理解", "不知道", "没懂", "不太懂", "搞不懂", "搞不明白", "难以理解", "看不明白", "琢磨", "琢磨一下", "想想", "思索", "思索一下", "想一想", "想一下", "思考一下", "想不通", "想不出来", "疑问", "疑惑不解"), listOf("🤔"), score = 50),
    EmojiRule(listOf("怀疑了", "值得怀疑", "有点怀疑", "将信将疑", "半信半疑", "可疑", "很可疑", "好可疑", "仔细看看", "研究一下", "观察一下"), listOf("🧐"), score = 50),
    EmojiRule(listOf("瞌睡", "犯困", "困倦了", "昏昏欲睡", "睡意", "睡意朦胧", "困得不行", "困得要死", "想睡", "想睡觉", "睡觉了", "睡了", "睡一会", "睡会儿", "去睡觉", "睡个觉", "要睡了", "补觉", "睡个午觉", "午睡"), listOf("😴"), score = 50),
    EmojiRule(listOf("哈欠", "哈欠连天", "打个哈欠", "打哈欠了", "直打哈欠", "连打哈欠", "困得打哈欠", "无聊", "好无聊", "很无聊", "太无聊了", "百无聊赖"), listOf("🥱"), score = 50),
    EmojiRule(listOf("好累", "很累", "太累了", "累死了", "累死我了", "累坏了", "累瘫了", "疲劳", "疲惫不堪", "筋疲力尽", "精疲力尽", "心累", "好心累", "累到不行", "疲倦", "疲乏"), listOf("😩"), score = 50),
    EmojiRule(listOf("放心", "放心了", "安心", "安心了", "松口气", "松了一口气", "如释重负", "轻松", "轻松了", "放松", "放松一下", "舒心", "心安", "放下了", "释怀", "释怀了"), listOf("😌"), score = 50),
    EmojiRule(listOf("唉", "哎", "哎呀", "叹息", "长叹", "唉声叹气", "叹口气", "叹一口气", "叹了口气", "无奈", "好无奈", "很无奈", "万般无奈", "无可奈何"), listOf("😮‍💨"), score = 50),
    EmojiRule(listOf("恶心了", "好恶心", "太恶心了", "恶心死了", "恶心想吐", "想呕", "反胃了", "胃里翻腾"), listOf("🤢"), score = 50),
    EmojiRule(listOf("吐了", "吐出来了", "吐出来", "吐个不停", "呕吐了", "上吐下泻", "吐得不行"), listOf("🤮"), score = 50),
    EmojiRule(listOf("生病", "生病了", "不舒服了", "身体不舒服", "发烧了", "发热", "低烧", "高烧", "烧起来了", "感冒", "感冒了", "着凉了", "病了"), listOf("🤒"), score = 50),
    EmojiRule(listOf("喷嚏", "打喷嚏了", "流鼻涕", "鼻塞", "阿嚏", "鼻涕直流"), listOf("🤧"), score = 50),
    EmojiRule(listOf("受伤了", "头疼", "头痛", "好痛", "疼痛", "疼死了", "磕到了", "摔伤了", "受了伤", "伤到了"), listOf("🤕"), score = 50),
    EmojiRule(listOf("好吃啊", "美味", "美味可口", "香", "好香", "真香", "香喷喷", "香死了", "好吃极了", "好吃到哭", "美食诱惑", "干饭了", "吃饱了", "吃撑了", "馋", "好馋", "嘴馋", "馋哭了"), listOf("😋"), score = 50),
    EmojiRule(listOf("馋得流口水", "馋到流口水", "口水直流", "口水都流出来了", "垂涎欲滴", "垂涎三尺", "看饿了", "馋到了"), listOf("🤤"), score = 50),
    EmojiRule(listOf("喝咖啡", "咖啡时间", "喝杯咖啡", "来一杯咖啡", "冲咖啡", "美式咖啡", "拿铁", "浓缩咖啡", "卡布奇诺", "冰咖啡", "热咖啡"), listOf("☕"), score = 50),
    EmojiRule(listOf("喝杯奶茶", "来杯奶茶", "来一杯奶茶", "珍珠奶茶", "波波奶茶", "奶茶续命", "奶茶时间", "买奶茶", "点奶茶", "冰奶茶"), listOf("🧋"), score = 50),
    EmojiRule(listOf("喝茶", "泡茶", "品茶", "喝杯茶", "来杯茶", "一杯茶", "下午茶", "绿茶", "红茶", "乌龙茶", "茶水", "茶香"), listOf("🍵"), score = 50),
    EmojiRule(listOf("喝酒", "喝啤酒", "喝一杯", "干杯", "来一杯", "小酌", "小酌一杯", "冰啤酒", "啤酒时间", "举杯", "碰杯", "一起喝酒"), listOf("🍺"), score = 50),
    EmojiRule(listOf("吃面", "吃面条", "面条汤", "拉面", "牛肉面", "热干面", "拌面", "汤面", "煮面", "来碗面", "一碗面", "吃碗面"), listOf("🍜"), score = 50),
    EmojiRule(listOf("吃汉堡", "汉堡包", "芝士汉堡", "牛肉汉堡", "鸡肉汉堡", "买汉堡", "点汉堡", "来个汉堡"), listOf("🍔"), score = 50),
    EmojiRule(listOf("生日", "过生日", "生日啦", "生日到了", "祝你生日快乐", "生日蛋糕", "吃蛋糕", "切蛋糕", "吹蜡烛", "生日祝福", "生日惊喜"), listOf("🎂"), score = 50),
    EmojiRule(listOf("恭喜啦", "祝贺", "祝贺你", "热烈祝贺", "庆祝啦", "成功", "成功啦", "胜利了", "大获成功", "大功告成", "开香槟", "好耶", "耶耶耶", "万岁", "开业", "开业了", "庆功"), listOf("🎉"), score = 50),
    EmojiRule(listOf("送礼物", "送你礼物", "小礼物", "一份礼物", "收到礼物", "礼物到了", "生日礼物", "节日礼物", "礼盒", "惊喜礼物", "拆礼物"), listOf("🎁"), score = 50),
    EmojiRule(listOf("发红包", "收红包", "抢红包", "红包拿来", "给个红包", "大红包", "小红包", "红包雨", "发个红包", "利是", "压岁钱"), listOf("🧧"), score = 50),
    EmojiRule(listOf("送你玫瑰", "送花", "鲜花", "玫瑰花", "一束玫瑰", "一束花", "红玫瑰", "送你花", "花束", "浪漫"), listOf("🌹"), score = 50),
    EmojiRule(listOf("厉害了", "厉害呀", "真厉害呀", "牛逼", "牛批", "牛掰", "真牛逼", "太牛逼了", "棒", "好棒呀", "棒棒哒", "赞", "点个赞", "赞一个", "赞赞赞", "大赞", "赞不绝口", "值得点赞", "给你点赞", "好样的", "干得好", "做得好"), listOf("👍"), score = 50),
    EmojiRule(listOf("掌声", "拍手", "拍拍手", "拍手叫好", "鼓鼓掌", "鼓掌欢迎", "鼓掌鼓掌", "掌声鼓励", "给点掌声", "欢迎", "欢迎你", "热烈欢迎"), listOf("👏"), score = 50),
    EmojiRule(listOf("努力", "奋斗", "努力吧", "努力奋斗", "奋发图强", "再接再厉", "继续加油", "一起努力", "努力工作", "打起精神", "振作", "振作起来", "鼓励", "支持", "力挺", "撑住", "坚持", "坚持住", "坚持下去", "再坚持一下"), listOf("💪"), score = 50),
    EmojiRule(listOf("耶", "比耶", "比个耶", "必胜的决心", "胜利手势", "比个剪刀手", "剪刀手"), listOf("✌️"), score = 50),
    EmojiRule(listOf("好滴好滴", "没问题呀", "妥了", "妥妥的", "好嘞好嘞", "可以呀", "可以啊", "没毛病", "行啊", "行呀", "行嘞", "没问题啦", "好说", "好说好说", "就这么定"), listOf("👌"), score = 50),
    EmojiRule(listOf("已收到", "已完成", "完成", "完成了", "搞定", "搞定了", "办妥了", "已确认", "确认了", "处理好了", "办好了", "任务完成", "检查通过"), listOf("✅"), score = 50),
    EmojiRule(listOf("感谢感谢", "谢谢谢谢", "谢谢亲", "谢谢您", "谢谢了", "非常谢谢", "万分感谢", "感谢支持", "感谢帮助", "谢谢帮助", "感谢关心", "感谢分享", "不胜感激", "拜托", "拜托了", "拜托你", "拜托你了", "劳烦", "劳烦你了", "谢天谢地", "保佑", "求保佑", "祈福", "祈求平安"), listOf("🙏"), score = 50),
    EmojiRule(listOf("不客气", "不用谢", "不必客气", "别客气", "客气了", "应该的", "举手之劳", "小事一桩", "不用客气", "没什么", "不谢"), listOf("😊"), score = 50),
    EmojiRule(listOf("对不起", "对不起你", "真对不起", "实在抱歉", "非常抱歉", "深感抱歉", "不好意思了", "打扰了", "打扰你了", "抱歉啦", "抱歉了", "失礼了", "失礼", "认错", "我错了", "弄错了", "搞错了"), listOf("😓"), score = 50),
    EmojiRule(listOf("合作", "合作愉快", "愉快合作", "合作成功", "合作共赢", "达成共识", "握个手", "握握手", "友好握手", "交个朋友"), listOf("🤝"), score = 50),
    EmojiRule(listOf("你好啊", "你好哇", "哈啰", "哈罗", "哈喽啊", "嗨嗨", "嗨呀", "在不", "早哇", "晚上好呀", "回来了", "我回来了", "再会", "告辞", "告辞了", "回聊", "改天聊", "明天聊", "回头再聊", "下次再聊", "挥挥手", "招手", "招招手"), listOf("👋"), score = 50),
    EmojiRule(listOf("晚安哦", "晚安哟", "晚安晚安", "晚安好梦", "祝你好梦", "做个美梦", "好梦哦", "夜深了", "月色", "月光", "弯月", "月牙", "月亮出来了"), listOf("🌙"), score = 50),
    EmojiRule(listOf("早上好呀", "早安哦", "阳光", "明媚阳光", "阳光明媚", "晴空万里", "天气晴朗", "大晴天", "艳阳天", "晒太阳", "晴朗", "出太阳", "天晴"), listOf("☀️"), score = 50),
    EmojiRule(listOf("雨天", "大雨", "暴雨", "小雨", "毛毛雨", "阴雨", "下着雨", "正在下雨", "又下雨了", "雨下大了", "倾盆大雨", "雨一直下", "雨淋湿了"), listOf("🌧️"), score = 50),
    EmojiRule(listOf("雪天", "雪花", "大雪", "小雪", "飘雪", "下大雪", "银装素裹", "漫天飞雪", "雪花飘飘", "冰雪", "看雪", "玩雪"), listOf("❄️"), score = 50),
    EmojiRule(listOf("大风", "狂风", "起风了", "刮大风", "风太大了", "风好猛", "风呼呼吹", "狂风大作"), listOf("🌬️"), score = 50),
    EmojiRule(listOf("热", "热啊", "热得不行", "热坏了", "热炸了", "热化了", "热到融化", "热死我了", "太晒了", "烈日", "高温", "酷热", "酷暑"), listOf("🥵"), score = 50),
    EmojiRule(listOf("冷", "冷啊", "冷得不行", "冷坏了", "冷死我了", "冻死了", "冻坏了", "冻死我了", "好冻", "冷得发抖", "冻得发抖", "瑟瑟发抖", "寒风刺骨", "天寒地冻"), listOf("🥶"), score = 50),
    EmojiRule(listOf("雷电", "闪电了", "电闪雷鸣", "雷声", "打雷", "雷雨", "轰隆隆", "雷鸣"), listOf("⚡"), score = 50),
    EmojiRule(listOf("帅", "帅气", "很帅", "好帅", "真帅", "太帅了", "帅呆了", "帅炸了", "帅哥", "酷酷的", "酷炫", "超酷", "好酷", "很酷", "真酷", "太酷了", "潇洒", "帅到没朋友"), listOf("😎"), score = 50),
    EmojiRule(listOf("崇拜", "好崇拜", "太崇拜了", "偶像", "我的偶像", "崇拜你", "迷妹", "迷弟", "太耀眼了", "好耀眼", "闪闪发光"), listOf("🤩"), score = 50),
    EmojiRule(listOf("淘气", "调皮了", "调皮一下", "皮一下", "小调皮", "naughty"), listOf("😜"), score = 50),
    EmojiRule(listOf("安静", "保密", "秘密", "小声点", "小点声", "别出声", "不要出声", "嘘嘘", "安静一下", "悄悄说", "悄悄话", "别告诉别人"), listOf("🤫"), score = 50),
    EmojiRule(listOf("遵命", "领命", "敬个礼", "向你敬礼", "致敬", "向你致敬", "保证完成任务", "收到指令"), listOf("🫡"), score = 50),
    EmojiRule(listOf("祝你好运", "好运连连", "好运常在", "好运气", "幸运", "小幸运", "幸运降临", "好运到来", "好运来", "祝我好运"), listOf("🍀"), score = 50),
    EmojiRule(listOf("一百分", "百分百", "满分表现", "满分答案", "完美无缺", "完美表现", "无可挑剔"), listOf("💯"), score = 50)
)
