/*
 * Maps pinyin letters onto a 14-key layout and turns key-code strings back into candidate words.
 * encode and visibleGroups translate through groups. spellings expands a code into the letter
 * strings PinyinEngine accepts as syllables. candidates merges those spellings with PinyinEngine's
 * exact-code, word, same-code and sentence lookups into one ranked list plus a spelling to
 * display.
 */
package com.sellatro.app.ime.panel

/**
 * 双拼输入：每个键对应 1–2 个拼音字母。
 *
 *   qw er ty ui op / as df gh jk l / zx cv bn m
 *
 * 键码用 'A'..'N' 表示，依次对应 [groups] 中的各键。
 */
object PictureDual14Decoder {
    /** [lightMinLen] 的默认值：键数达到它时改用整编码前缀点查。 */
    const val LIGHT_MIN_LEN = 9

    /**
     * Position i is key code 'A' + i; encode takes the first group holding a letter.
     */
    val groups: List<String> = listOf(
        "qw",  // A
        "er",  // B
        "ty",  // C
        "ui",  // D
        "op",  // E
        "as",  // F
        "df",  // G
        "gh",  // H
        "jk",  // I
        "l",   // J
        "zx",  // K
        "cv",  // L
        "bn",  // M
        "m",   // N
    )

    /**
     * Volatile, so a threshold set from another thread is seen by the next candidates call.
     */
    @Volatile
    var lightMinLen = 9

    /**
     * 候选区格栅：键码各展开成其键上字母（大写，空格分隔），键之间以 \u00b7 分隔；
     * 非键码字符忽略。
     */
    fun visibleGroups(code: String): String = code
        .filter { it in 'A'..'N' }
        .map { groups[it - 'A'].uppercase().toCharArray().joinToString(" ") }
        .joinToString(" \u00b7 ")

    /** 拼音 → 键码：每个字母换成所在键的字母；不在任何键上的字符得到 '@'。 */
    fun encode(py: String): String = py.lowercase()
        .map { ch -> 'A' + groups.indexOfFirst { ch in it } }
        .joinToString("")

    /** 编码 → 所有去重后的拼音续接；非法编码或超过 32 键时返回空表。 */
    fun spellings(code: String): List<String> {
        // An empty code passes both checks and yields one empty spelling.
        if (code.length > 32 || !code.all { it in 'A'..'N' }) return emptyList()
        // letters is the whole spelling so far; tail is the syllable still being typed within it.
        data class Lane(val letters: String, val tail: String)

        var lanes = listOf(Lane("", ""))
        for (digit in code) {
            // Keying the map by letters merges lanes with equal spellings, and its insertion order
            // decides which 128 lanes survive.
            lanes = buildMap<String, Lane> {
                for (lane in lanes) {
                    for (key in groups[digit - 'A']) {
                        val nextTail = lane.tail + key
                        if (PinyinEngine.isSyllablePrefix(nextTail)) {
                            put(lane.letters + key, Lane(lane.letters + key, nextTail))
                        }
                        // A new syllable starts only after a whole syllable; putIfAbsent keeps the
                        // extended lane when both rules give the same letters.
                        if (lane.tail.isNotEmpty() &&
                            PinyinEngine.isSyllable(lane.tail) &&
                            PinyinEngine.isSyllablePrefix(key.toString())
                        ) {
                            putIfAbsent(lane.letters + key, Lane(lane.letters + key, key.toString()))
                        }
                    }
                }
            }.values.take(128)
        }
        // Lanes are not checked at the end, so spellings may stop mid-syllable.
        return lanes.map { it.letters }.distinct()
    }

    /**
     * 候选生成。键数 ≥ [lightMinLen] 用整编码前缀点查，否则逐个拼音读法反查
     * （`PinyinEngine.candidates`）；精确编码词在前，句子解码结果插入其中。
     * 返回（显示拼音, 候选表）。
     */
    fun candidates(code: String, rerank: ((List<PyCandidate>) -> List<PyCandidate>)? = null): Pair<String, List<PyCandidate>> {
        val readings = spellings(code)

        // 键数达到 lightMinLen 时整编码点查，否则逐拼音读法反查。
        val wordHits = if (code.length >= lightMinLen) {
            PinyinEngine.dual14PrefixWords(code)
        } else {
            // Consume is capped at the key count. distinctBy keeps the first reading giving each
            // text and consume pair, and longer consume then ranks first.
            readings.flatMap { py ->
                PinyinEngine.candidates(py, 6).filter { !it.phrase && !it.pred }
                    .map { it.copy(consume = minOf(it.consume, code.length)) to py }
            }
        }.distinctBy { it.first.text to it.first.consume }
            .sortedWith(compareByDescending<Pair<PyCandidate, String>> { it.first.consume }
                .thenByDescending { PinyinEngine.pictureWordFrequency(it.first.text) })

        // 首选拼音：精确编码行 → 词候选 → 首个读法。
        val exactRows = PinyinEngine.dual14Exact(code).take(24)
        val best = exactRows.firstOrNull()?.second ?: wordHits.firstOrNull()?.second ?: readings.firstOrNull() ?: ""

        // 精确编码词，吃满整串。
        val exact = exactRows.map { PyCandidate(it.first, code.length) }

        // 能完整切分为音节的读法 → 同码词。
        val completeSpellings = readings.filter { py ->
            val segments = PinyinEngine.segment(py)
            segments.joinToString("") == py && segments.all(PinyinEngine::isSyllable)
        }
        val t9 = completeSpellings
            .flatMap { py -> PinyinEngine.dual14T9Words(py) }
            .map { PyCandidate(it, code.length) }
        val matrix = wordHits.filter { (candidate, py) ->
            candidate.consume >= code.length &&
                PinyinEngine.wordFreqOf(candidate.text) > 0 &&
                !PinyinEngine.fuzzyOnlyReading(candidate.text, py)
        }.map { it.first }

        val words = (matrix + t9).distinctBy { it.text }
            .sortedByDescending { PinyinEngine.pictureWordFrequency(it.text) }
        // Exact rows come first, so a word found both ways keeps its exact position.
        val dict = (exact + words).distinctBy { it.text }

        // 句子解码：首句插在词典候选第 dpAt 位（首句不足 3 字时放到第 3 位），其余句子随后。
        val dp = PinyinEngine.dual14SentenceDecode(code).map { PyCandidate(it, code.length) }
        // Example: with five dictionary words and a two-character first sentence, dpAt is 3 and
        // the sentence becomes fourth; with no sentence, dpAt is also 3 but nothing is inserted.
        val dpAt = if (dict.isEmpty()) 0 else if (dp.firstOrNull()?.text.orEmpty().length >= 3) 1 else 3
        val head = dict.take(dpAt) + dp.take(1) + dict.drop(dpAt)
        // Hits not covering every key are appended here, after the rest.
        val merged = (head + dp.drop(1).take(6) + wordHits.map { it.first }).distinctBy { it.text }

        val wordsP = PinyinEngine.withDual14ChatPin(merged.take(32), code)
        val finalList = rerank?.invoke(wordsP) ?: wordsP
        // 显示拼音 = 当前首选的读法；查不到则回退首选拼音
        val reading = (wordHits.map { it.first.text to it.second } + exactRows.map { it.first to it.second })
            .toMap()
        val topText = finalList.firstOrNull()?.text
        // toMap lets exact rows override hit readings for the same text; dual14SpellingOf is tried
        // only when rerank returned a different list object, otherwise best is used.
        val display = topText?.let { reading[it] ?: if (finalList !== wordsP) PinyinEngine.dual14SpellingOf(code, it) else null } ?: best
        return PinyinEngine.displaySpelling(display) to finalList
    }

}
