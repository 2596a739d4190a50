package com.sellatro.app.ime.panel

/**
 * 中文拼音候选引擎。
 */
object PinyinEngine {

    @Volatile private var fullLoaded = false
    private var data = PinyinData()

    private val fullWordMemo = HashMap<String, List<String>>()

    /** 双拼 14 键：复用九宫格的 chatPin 钉选 */
    internal fun withDual14ChatPin(out: List<PyCandidate>, code: String): List<PyCandidate> =
        withT9ChatPin(out, code)

    /** 测试钩子：清掉 chatPin 钉选与候选缓存 */
    internal fun clearT9ChatPinForTest() {
        data.t9ChatPin.clear(); synchronized(cache) { cache.clear() }
    }

    /** 首位未吃满整串且未被选过时，把前 6 位里首个吃满整串、有词频且能整串拼出的多字词提到首位 */
    private fun fullCoverFirst(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        if (ranked.isEmpty()) return ranked
        val top = ranked.first()
        if (top.consume >= seq.length || selectedOnCode(seq, top.text)) return ranked
        val i = ranked.take(6).indexOfFirst {
            it.consume >= seq.length && it.text.length >= 2 && freqOf(it.text) > 0 && typesFully(it.text, seq)
        }
        // -1 means no such word; the head cannot match here because it failed the consume test
        // above.
        if (i <= 0) return ranked
        val l = ArrayList<PyCandidate>(ranked.size).also { it.add(ranked[i]) }
        ranked.forEachIndexed { j, c -> if (j != i) l.add(c) }
        return l
    }

    /** 长码（≥6 位）：整串全拼读法下的词库词按频取前 3，插到程序拼凑词或更低频的同拼法词之前；
     *  首位本身是未标记的拼凑词时，插到第 2 位 */
    private fun withFullCodeWords(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        if (!fullLoaded || seq.length < 6 || ranked.size < 2) return ranked
        val lexicon = fullCodeLexiconWords(seq)
        if (lexicon.isEmpty()) return ranked
        val lexSet = lexicon.toHashSet()
        val out = ArrayList(ranked)
        val headFab = isFabricated(seq, lexSet, out[0]) && !t9HeadMarked(out[0].text, seq)
        for ((w, f) in lexicon.asSequence()
            .filter { it != out[0].text }
            .map { it to curatedFreq(it) }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first.length })
            .take(3)
        ) {
            val cur = out.indexOfFirst { it.text == w }
            // Only slots before the word's current index and within the first 8 are considered;
            // for example, a word at index 5 can only move into slots 1 to 4.
            val lim = minOf(if (cur >= 0) cur else out.size, minOf(8, out.size))
            if (lim <= 1) continue
            val at = (1 until lim).firstOrNull { i ->
                out[i].let {
                    it.text != w && (isFabricated(seq, lexSet, it) ||
                        (!isPinned(seq, it) && curatedFreq(it.text) < f && spellsExactly(it.text, seq)))
                }
            } ?: (if (headFab) 1 else null) ?: continue
            // Here at is below cur, so the earlier removal does not shift the insert index. Slot 0
            // is never replaced, so headFab stays valid.
            val cand = if (cur >= 0) out.removeAt(cur) else PyCandidate(w, seq.length)
            out.add(minOf(at, out.size), cand)
        }
        return out
    }

    /** 程序拼凑的词：≥3 字、吃满整串、不在词库、无词频也无热词频、非词组/云端/emoji，且拼法严格对上整串 */
    private fun isFabricated(seq: String, lexSet: HashSet<String>, c: PyCandidate): Boolean =
        c.text.length >= 3 && c.consume >= seq.length && c.text !in lexSet &&
            freqOf(c.text) <= 0 && c.text !in data.hotFreq &&
            !c.phrase && !c.cloud && c.emojiTrigger == null && spellsExactly(c.text, seq)

    /** 不可被词库词挤下的候选：单字、云端、词组、纠错、emoji 或已被用户标记的词 */
    private fun isPinned(seq: String, c: PyCandidate) =
        c.text.length == 1 || c.cloud || c.phrase || c.corrected ||
            c.emojiTrigger != null || t9HotYieldMarked(c.text, seq)

    /** 整串各全拼读法下、字数与音节数一致的词库词（结果带小缓存） */
    private fun fullCodeLexiconWords(seq: String): List<String> {
        synchronized(fullWordMemo) { fullWordMemo[seq] }?.let { return it }
        val out = LinkedHashSet<String>()
        for ((reading, syllables) in t9FullReadings(seq)) {
            // Single-syllable readings are skipped, and a word must have one character per
            // syllable.
            if (syllables >= 2) data.words[reading]?.forEach { if (it.length == syllables) out.add(it) }
        }
        val r = out.toList()
        synchronized(fullWordMemo) {
            // The memo is bounded by clearing it entirely once it reaches 32 entries.
            if (fullWordMemo.size >= 32) fullWordMemo.clear()
            fullWordMemo[seq] = r
        }
        return r
    }

    /** 九宫格数字串的整串音节切分：至多 6 个音节，至多 cap 条（读法, 音节数） */
    private fun t9FullReadings(seq: String, cap: Int = 4096): List<Pair<String, Int>> {
        val n = seq.length
        val maxSyl = 6
        // Each syllable spans at most 6 digits, so a string longer than 36 digits cannot split
        // into 6 syllables.
        if (n == 0 || n > maxSyl * 6) return emptyList()
        // minLeft[i]：从 i 起到串尾最少需要的音节数
        val minLeft = IntArray(n + 1) { Int.MAX_VALUE }
        minLeft[n] = 0
        for (i in n - 1 downTo 0) {
            for (len in 1..minOf(6, n - i)) {
                if (minLeft[i + len] == Int.MAX_VALUE) continue
                val s = seq.substring(i, i + len)
                if (data.sylByDigits.containsKey(s)) minLeft[i] = minOf(minLeft[i], minLeft[i + len] + 1)
            }
        }
        // Even the fewest-syllable split of the whole string needs more than 6 syllables.
        if (minLeft[0] > maxSyl) return emptyList()
        val out = ArrayList<Pair<String, Int>>()
        val sb = StringBuilder()
        fun dfs(i: Int, k: Int) {
            if (out.size >= cap) return
            if (i == n) { out.add(sb.toString() to k); return }
            if (minLeft[i] == Int.MAX_VALUE || k + minLeft[i] > maxSyl) return
            // Longer pieces are tried first, so splits with fewer syllables tend to be found
            // before the cap is reached.
            for (len in minOf(6, n - i) downTo 1) {
                val syls = data.sylByDigits[seq.substring(i, i + len)] ?: continue
                for (syl in syls) {
                    val mark = sb.length
                    sb.append(syl)
                    dfs(i + len, k + 1)
                    // Backtrack: restore the buffer before the next syllable is tried.
                    sb.setLength(mark)
                    if (out.size >= cap) return
                }
            }
        }
        dfs(0, 0)
        return out
    }

    /** 热词缩略命中：从第 7 位起依次插入（至多 10 个），已在前 7 位的不动 */
    private fun withHotAbbr(ranked: List<PyCandidate>, seq: String, limit: Int): List<PyCandidate> {
        val hits = data.hot.abbrByDigits[seq] ?: return ranked
        val out = ArrayList(ranked)
        var at = minOf(7, out.size)
        var added = 0
        for (w in hits) {
            if (added >= 10) break
            val cur = out.indexOfFirst { it.text == w }
            // Words already in the first slots, including hits inserted earlier, are not moved.
            if (cur in 0 until at) continue
            // Since cur is at or after at, the removal leaves the insert index unchanged.
            val c = if (cur >= 0) out.removeAt(cur) else PyCandidate(w, seq.length)
            out.add(at, c)
            at++; added++
        }
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /** 补入热词模糊命中，再交给 promoteHotDelta 按整码/模糊命中提位 */
    private fun withHotDelta(ranked: List<PyCandidate>, seq: String, limit: Int): List<PyCandidate> {
        val hot = data.hot
        if (hot.words.isEmpty()) return ranked
        val out = ArrayList(ranked)
        val fuzzy = hotFuzzyDigitsAt(seq) ?: emptyList()
        for (w in fuzzy) if (out.none { it.text == w }) out.add(PyCandidate(w, seq.length))
        val fullHits = data.domainByDigits[seq]?.map { it.text } ?: emptyList()
        if (!promoteHotDelta(out, hot, seq.length, fullHits, null, 0,
            { it in fullHits || it in fuzzy }, { t9HotYieldMarked(it, seq) }) &&
            out.size == ranked.size) return ranked
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /** 热词需让位的词：个人词、置顶领域词、在此码上选过或学过的词 */
    private fun t9HotYieldMarked(text: String, seq: String): Boolean =
        text in (data.personalByDigits[seq] ?: emptyList()) ||
            data.domainByDigits[seq]?.any { it.text == text && it.topPinned } == true ||
            selectedOnCode(seq, text) || data.t9Learned[seq]?.first == text
    /** 首位已被标记的词：个人词、领域词、在此码上选过或学过的词 */
    private fun t9HeadMarked(text: String, seq: String): Boolean =
        text in (data.personalByDigits[seq] ?: emptyList()) ||
            data.domainByDigits[seq]?.any { it.text == text } == true ||
            selectedOnCode(seq, text) || data.t9Learned[seq]?.first == text
}
