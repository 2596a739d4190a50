package com.sellatro.app.ime.panel

object PinyinEngine {
    @Volatile
    private var fullLoaded = false

    internal var data: PinyinData = PinyinData()

    private var contextWord = ""
    @Volatile
    private var inputSession: InputSession = InputSession.UNKNOWN
    private var contextWordFocus = ""
    private val codeSel = HashMap<String, HashMap<String, CodeSel>>()

    /** 短码首位是多字词时，把该码完整音节下 uni 频最高的单字提到首位（上文二元强烈支持首词时不动）。 */
    private fun withTopCharPromote(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        if (!fullLoaded || seq.length > 3 || ranked.size < 2) return ranked
        val head = ranked[0]
        if (head.text.length == 1 || t9HeadMarked(head.text, seq)) return ranked
        val full = HashSet<Char>()
        data.sylByDigits[seq]?.forEach { syl -> data.chars[syl]?.forEach { full.add(it) } }
        var best = -1
        var bestUni = 0
        for (i in 1 until ranked.size) {
            val c = ranked[i]
            if (c.text.length == 1 && c.text[0] in full && !t9HeadMarked(c.text, seq)) {
                val u = data.uni[c.text] ?: 0
                if (u > bestUni) {
                    bestUni = u
                    best = i
                }
            }
        }
        // Promote only when the best single char's uni count reaches the head word's curated
        // frequency.
        if (best < 0 || bestUni < curatedFreq(head.text)) return ranked
        val prev = contextWord
        // Context counts only if it was recorded under the current focus token, so text from
        // another field is ignored.
        if (prev.isNotEmpty() && inputSession.focusToken.isNotEmpty() && inputSession.focusToken == contextWordFocus) {
            val row = data.bi[prev.last().toString()]
            val wr = data.ctxNext[prev]?.get(head.text) ?: 0
            val biHead = row?.get(head.text[0].toString()) ?: 0
            val biBest = row?.get(ranked[best].text) ?: 0
            // Keep the word on top when context supports it (known follow-up or char bigram ≥
            // 20000) more than the best char.
            if ((wr > 0 || biHead >= 20000) && biBest < biHead) return ranked
        }
        val out = ArrayList<PyCandidate>(ranked.size)
        out.add(ranked[best])
        ranked.forEachIndexed { i, c -> if (i != best) out.add(c) }
        return out
    }

    /** 内置学习词：次数够且该码没有用户选择记录时，放到首位（首位是人称词时放第二位）。 */
    private fun withBuiltinLearned(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        if (!fullLoaded || ranked.isEmpty()) return ranked
        val (w, n) = data.t9Learned[seq] ?: return ranked
        // codeSel is read and written under its own lock.
        val selected = synchronized(codeSel) { !codeSel[seq].isNullOrEmpty() }
        if (selected) return ranked
        val wantTop1 = n >= (if (seq.length <= 2) 1.6 else 2.6)
        if (!wantTop1) return ranked
        // A personal word already on top keeps first place, so the learned word goes second.
        val blocked = ranked[0].text != w && data.personalByDigits[seq]?.contains(ranked[0].text) == true
        val target = if (wantTop1 && !blocked) 0 else 1
        val cur = ranked.indexOfFirst { it.text == w }
        if (cur != target && (cur !in 0..2 || wantTop1)) {
            val out = ArrayList<PyCandidate>(ranked.size + 1)
            ranked.forEachIndexed { i, c -> if (i != cur) out.add(c) }
            // minOf keeps the insert index in range when removing cur empties the list; when w is
            // absent, a candidate consuming the whole code is created.
            out.add(minOf(target, out.size), if (cur >= 0) ranked[cur] else PyCandidate(w, seq.length))
            return out
        }
        return ranked
    }

    /** 长码整句 DP 结果插到置顶词（人称/领域/已选）之后，再补 DP 备选。 */
    private fun withSentenceDp(ranked: List<PyCandidate>, seq: String, limit: Int): List<PyCandidate> {
        if (!fullLoaded || seq.length < 6) return ranked
        val res = t9SentenceDecode(seq, dpPrev()) ?: return ranked
        val dp = res.text
        if (dp.length < 2) return ranked
        if (dp.length == 2) {
            if (freqOf(dp) <= 0 && !data.hotFreq.containsKey(dp)) return ranked
            val base = maxOf(freqOf(dp), 1)
            // 同码另有词频远高于 DP 结果的词 → 不插
            if (t9DpWords(seq).any { it != dp && freqOf(it) > base * 4.0 }) return ranked
        }
        val pinned = HashSet<String>()
        data.personalByDigits[seq]?.let { pinned.addAll(it) }
        data.domainByDigits[seq]?.forEach { pinned.add(it.text) }
        var at = 0
        // Skip pinned leading entries: personal or domain words, or full-length words the user
        // picked on this code; stop at dp itself.
        while (at < ranked.size && ranked[at].text != dp &&
            (ranked[at].text in pinned || ranked[at].consume >= seq.length && selectedOnCode(seq, ranked[at].text))
        ) at++
        val cur = ranked.indexOfFirst { it.text == dp }
        // dp already at or above the insertion point keeps its place.
        if (cur in 0..at) return withDpAlts(ranked, cur, res, seq, limit)
        val top = ranked.getOrNull(at)
        if (top != null) {
            val t = top.text
            // A hot word at the slot stays ahead of a non-hot dp if it spells the code exactly or
            // matches dp's length and consumes the whole code.
            if (t.length >= 2 && data.hotFreq.containsKey(t) && !data.hotFreq.containsKey(dp) &&
                (spellsExactly(t, seq) || t.length == dp.length && top.consume >= seq.length)
            ) at++
        }
        val out = ArrayList<PyCandidate>(ranked.size + 1)
        ranked.forEachIndexed { i, c ->
            if (i == at) out.add(PyCandidate(dp, seq.length))
            // The old copy of dp is dropped so it appears once.
            if (c.text != dp) out.add(c)
        }
        if (at >= ranked.size) out.add(PyCandidate(dp, seq.length))
        return withDpAlts(out, minOf(at, out.size - 1), res, seq, limit)
    }

    /** 在 DP 结果之后穿插 DP 备选（长码可把第一个备选提前），并截到 limit。 */
    private fun withDpAlts(list: List<PyCandidate>, at: Int, res: T9DpResult, seq: String, limit: Int): List<PyCandidate> {
        val cap = if (seq.length >= 13) 16 else 3
        // Alternates are placed no earlier than index 5, and any alternate already among the first
        // slot entries is dropped.
        val slot = maxOf(at + 1, 5)
        val head = list.take(slot).map { it.text }.toHashSet()
        val alts = if (res.text.length < 3) emptyList<String>() else
            res.alts.filter { it.length >= 3 }.distinct().take(cap).filter { it !in head }
        if (alts.isEmpty()) return if (list.size > limit) list.subList(0, limit) else list
        val altSet = alts.toHashSet()
        val rest = (at + 1 until list.size).map { list[it] }.filter { it.text !in altSet }
        val front = if (seq.length >= 9) alts.take(1) else emptyList()
        // Front alternate lands at index max(at + 1, 2), capped by slot; with at = 0, slot = 5:
        // frontFrom = 1, from = 4, so the order is list[0], rest[0], front, rest[1..3], the other
        // alternates, then the remaining rest.
        val frontFrom = minOf(maxOf(at + 1, 2), slot) - (at + 1)
        val from = slot - (at + 1)
        val out = ArrayList<PyCandidate>(list.size + alts.size)
        for (i in 0..at) out.add(list[i])
        out.addAll(rest.take(frontFrom))
        front.forEach { out.add(PyCandidate(it, seq.length)) }
        out.addAll(rest.subList(minOf(frontFrom, rest.size), minOf(from, rest.size)))
        alts.drop(front.size).forEach { out.add(PyCandidate(it, seq.length)) }
        out.addAll(rest.drop(from))
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /** 短码按上文（同一输入焦点）重排置顶词之后的前 8 位。 */
    private fun withShortContext(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        val prev = contextWord
        if (!fullLoaded || seq.length > 4 || ranked.size < 2 || prev.isEmpty()) return ranked
        if (inputSession.focusToken.isEmpty() || inputSession.focusToken != contextWordFocus) return ranked
        val row = data.bi[prev.last().toString()]
        val fullSyl = HashSet<Char>()
        data.sylByDigits[seq]?.forEach { syl -> data.chars[syl]?.forEach { fullSyl.add(it) } }
        val pinned = HashSet<String>()
        data.personalByDigits[seq]?.let { pinned.addAll(it) }
        data.domainByDigits[seq]?.forEach { pinned.add(it.text) }
        var from = 0
        while (from < ranked.size && ranked[from].text in pinned) from++
        val top = ranked[0].text
        // 首位单字不是完整音节字、但上文二元很强且读音以该码开头 → 视为上文注入的首位，保留不动
        val injectedTop = seq.length in 2..3 && top.length == 1 && top[0] !in fullSyl &&
            (row?.get(top) ?: 0) >= 20000 &&
            data.charReadings[top[0]]?.any { PinyinData.lettersToDigits(it).startsWith(seq) } == true
        // The injected top is kept only when nothing pinned precedes it.
        if (from == 0 && injectedTop) from = 1
        val zone = minOf(ranked.size, 8)
        // Fewer than two rerankable entries leaves nothing to reorder.
        if (zone - from < 2) return ranked
        return rerankByContext(ranked, from, zone, prev, seq,
            { c -> c.consume >= seq.length && (c.text.length != 1 || c.text[0] in fullSyl) },
            { t -> spellsExactly(t, seq) })
    }
}
