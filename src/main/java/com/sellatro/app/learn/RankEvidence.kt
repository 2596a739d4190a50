/*
 * Answers ranking queries about a candidate text: how many days since it was last used, its
 * positive and negative counts, and whether it is a known 2–4 character Han word in the
 * dictionary, phrase, voice or clipboard corpora. build filters the raw inputs by the enabled
 * LearningSource values, and wordsOf slices running text into capped sets of n-grams. After that,
 * every query is a single map or set lookup. A null result means there is no usable evidence,
 * which is kept distinct from a definite false or zero.
 */
package com.sellatro.app.learn

/**
 * 排序用的学习证据：按候选文查询最近使用时间、个人/负向计数，以及它是否出现在词库、短语、语音、剪贴板语料切出的
 * 2~4 汉字词里。语料只在 [build] 时遍历一次，之后的查询都是索引查找。
 */
class RankEvidence private constructor(
    // 候选文 → 值；缺失 → null。
    private val lastUsedAt: Map<String, Long>,
    private val personalCount: Map<String, Int>,
    private val negativeCount: Map<String, Int>,
    // 各语料切出的 2~4 汉字词集合。
    private val dictionaryWords: Set<String>,
    private val phraseWords: Set<String>,
    private val voiceWords: Set<String>,
    private val pastedWords: Set<String>,
) {

    /** 距上次使用的天数；无记录或时间戳非正 → null。 */
    fun ageDaysOf(text: String, now: Long): Double? {
        val last = lastUsedAt[text] ?: return null
        // build already drops non-positive timestamps, so this guard only matters for maps that
        // did not come through build.
        if (last <= 0L) return null
        // A timestamp later than now counts as zero days rather than a negative age; for example,
        // a gap of 129,600,000 ms gives 1.5.
        return (now - last).coerceAtLeast(0L) / MILLIS_PER_DAY
    }

    /**
     * A count of zero or less returns null, not 0, so it looks the same as having no record at
     * all.
     */
    fun personalCountOf(text: String): Long? = personalCount[text]?.takeIf { it > 0 }?.toLong()

    fun negativeCountOf(text: String): Long? = negativeCount[text]?.takeIf { it > 0 }?.toLong()

    fun inDictionary(text: String): Boolean? = membership(text, dictionaryWords)

    fun inPhrases(text: String): Boolean? = membership(text, phraseWords)

    fun inVoice(text: String): Boolean? = membership(text, voiceWords)

    fun inPasted(text: String): Boolean? = membership(text, pastedWords)

    /* 该语料无数据，或查询不足 MIN_WORD 字时返回 null（没有可信的证据）。 */
    private fun membership(text: String, index: Set<String>): Boolean? {
        // An empty set means the source was disabled or had no data, so the answer is null rather
        // than false.
        if (index.isEmpty()) return null
        // Only queries that are too short get null; a query longer than MAX_WORD gets a plain
        // false, because no stored word is that long.
        if (text.length < MIN_WORD) return null
        return text in index
    }

    fun isEmpty(): Boolean =
        lastUsedAt.isEmpty() && personalCount.isEmpty() && negativeCount.isEmpty() &&
            dictionaryWords.isEmpty() && phraseWords.isEmpty() && voiceWords.isEmpty() && pastedWords.isEmpty()

    /** 各类目缓存大小。 */
    fun sizes(): Map<String, Int> = mapOf(
        "recency" to lastUsedAt.size,
        "personal" to personalCount.size,
        "negative" to negativeCount.size,
        "dict" to dictionaryWords.size,
        "phrase" to phraseWords.size,
        "voice" to voiceWords.size,
        "paste" to pastedWords.size,
    )

    companion object {
        const val MIN_WORD = 2
        const val MAX_WORD = 4
        const val MAX_WORDS_PER_SOURCE = 20000
        private const val MILLIS_PER_DAY = 86_400_000.0

        /**
         * 从各类语料构建；[sources] 中未启用的来源对应的表为空。
         * 计数/时间只保留正值；词库只保留 2~4 个汉字的词；短语、语音、剪贴板文本切成 2~4 汉字子串，经 [isWord] 过滤。
         */
        fun build(
            lastUsedAt: Map<String, Long> = emptyMap(),
            personalCount: Map<String, Int> = emptyMap(),
            negativeCount: Map<String, Int> = emptyMap(),
            dictionaryWords: Collection<String> = emptyList(),
            phrases: List<String> = emptyList(),
            voiceTexts: List<String> = emptyList(),
            pasted: List<String> = emptyList(),
            sources: Set<LearningSource> = LearningSource.ALL,
            isWord: (String) -> Boolean,
        ): RankEvidence {
            // Recency and both counts depend only on the KEYBOARD source.
            val keyboardEnabled = LearningSource.KEYBOARD in sources
            val appliedLastUsedAt = if (keyboardEnabled) lastUsedAt.filterValues { it > 0L } else emptyMap()
            val appliedPersonalCount = if (keyboardEnabled) personalCount.filterValues { it > 0 } else emptyMap()
            val appliedNegativeCount = if (keyboardEnabled) negativeCount.filterValues { it > 0 } else emptyMap()
            return RankEvidence(
                lastUsedAt = appliedLastUsedAt,
                personalCount = appliedPersonalCount,
                negativeCount = appliedNegativeCount,
                dictionaryWords = if (LearningSource.DICTIONARY in sources) {
                    // Dictionary entries are kept whole rather than sliced, and isWord is not
                    // applied to them.
                    dictionaryWords
                        .filter { it.length in MIN_WORD..MAX_WORD && it.all(::isHan) }
                        .toSet()
                } else {
                    emptySet()
                },
                phraseWords = if (LearningSource.PHRASE in sources) wordsOf(phrases, isWord) else emptySet(),
                voiceWords = if (LearningSource.VOICE in sources) wordsOf(voiceTexts, isWord) else emptySet(),
                pastedWords = if (LearningSource.CLIPBOARD in sources) wordsOf(pasted, isWord) else emptySet(),
            )
        }

        /**
         * 把每段文本中的连续汉字游程切成 2~4 字子串，保留 [isWord] 认可的；
         * 累计达到 [MAX_WORDS_PER_SOURCE] 个即停止。
         */
        internal fun wordsOf(texts: List<String>, isWord: (String) -> Boolean): Set<String> {
            if (texts.isEmpty()) return emptySet()
            val out = HashSet<String>()
            for (text in texts) {
                var i = 0
                while (i < text.length) {
                    // Non-Han characters are skipped one at a time until a Han run starts.
                    if (!isHan(text[i])) {
                        i++
                        continue
                    }
                    var end = i
                    // end is the exclusive end of the current Han run.
                    while (end < text.length && isHan(text[end])) end++
                    for (start in i until end) {
                        var n = MIN_WORD
                        // The bound start + n <= end keeps each gram inside the run; for a
                        // three-character run ABC this yields AB, ABC and BC.
                        while (n <= MAX_WORD && start + n <= end) {
                            val gram = text.substring(start, start + n)
                            if (isWord(gram)) {
                                out.add(gram)
                                // The cap is checked after each accepted gram, and reaching it
                                // returns at once, so any texts not yet scanned add nothing.
                                if (out.size >= MAX_WORDS_PER_SOURCE) return out
                            }
                            n++
                        }
                    }
                    // end points at a non-Han character or the end of the text, so the outer loop
                    // either advances past it or stops.
                    i = end
                }
            }
            return out
        }

        /** 空证据：所有查询回 null。 */
        val EMPTY: RankEvidence = RankEvidence(emptyMap(), emptyMap(), emptyMap(), emptySet(), emptySet(), emptySet(), emptySet())

        // Han here means the basic CJK Unified Ideographs block, U+4E00 to U+9FFF; characters in
        // the extension blocks do not count.
        private fun isHan(c: Char): Boolean = c in '一'..'鿿'
    }

}
