package com.sellatro.app.ime.panel

/**
 * On-device pinyin prediction engine. Given the raw typed letters it decodes full pinyin keys,
 * abbreviation-mixed keys and whole sentences into candidate text.
 */
object PinyinEngine {
    // Generation counter; part of the memo key of the full-sentence N-best, so bumping it invalidates the memo.
    @Volatile private var dpGen = 0

    // Last full-sentence N-best, keyed by input, k, dictionary identity and [dpGen].
    @Volatile private var fullNbMemo: Pair<String, List<T9SentenceAlt>>? = null

    var data = PinyinData(); private set

    // Abbreviation-mixed shape ("男友kl"): a 3..20-letter key split into at least two tokens that join
    // back to the key, each token either a known syllable or a single consonant (pinyin initial), with at
    // least one such initial.
    private fun abbrMixedShape(full: String, sylls: List<String>): Boolean {
        val L = full.length
        // Tokens must cover the key exactly, with nothing skipped or added.
        if (L !in 3..20 || sylls.size < 2 || sylls.joinToString("") != full) return false
        var hasI = false
        for (tk in sylls) {
            // Single vowels do not count as initials; they pass only as syllables.
            if (tk.length == 1 && tk[0] in "bcdfghjklmnpqrstwxyz") { hasI = true; continue }
            if (tk !in data.syllables) return false
        }
        // All-syllable splits are plain full pinyin, not the mixed shape.
        return hasI
    }

    /**
     * Abbreviation-mixed promotion ("男友kl" → "男友看了"). The best decode of [full] (at least 2 chars,
     * not already in [ranked]) leads the list when [ranked] is empty, or when it has at least 3 chars,
     * [takeover] is set and the current leader is a single char. Otherwise a run of at least 3 chars is
     * inserted at index 1, and shorter runs are dropped. Further decodes of at least 3 chars (up to 10
     * when the run leads, else 2) follow from index 3 on. The result is cut to [limit].
     */
    private fun withAbbrMixed(
        ranked: List<PyCandidate>, full: String, limit: Int, takeover: Boolean
    ): List<PyCandidate> {
        val alts = abbrMixedDecodeNbest(full, 10)
        // An empty decode (key outside 3..20 letters or no path to the end) leaves [ranked]
        // unchanged.
        val run = alts.firstOrNull() ?: return ranked
        val seen = HashSet(ranked.map { it.text })
        // Adding the run to seen here also keeps it from coming back among the further decodes
        // below.
        if (run.length < 2 || !seen.add(run)) return ranked
        val lead = ranked.isEmpty() ||
            (ranked[0].text.length == 1 && run.length >= 3 && takeover)
        // A run that does not lead must have at least 3 chars to be inserted at index 1; shorter
        // ones are dropped.
        if (!lead && run.length < 3) return ranked
        // Always 0 or 1, since an empty [ranked] always leads.
        val inject = if (lead) 0 else minOf(1, ranked.size)
        val drop = alts.drop(1).filter { it.length >= 3 && seen.add(it) }
        val compounds = drop.take(if (inject == 0) 10 else 2).map { PyCandidate(it, full.length) }
        // Index from which the further decodes are placed.
        val insertAt = maxOf(inject + 1, 3)
        val out = ArrayList<PyCandidate>(ranked.size + compounds.size + 1)
        out.addAll(ranked.subList(0, minOf(inject, ranked.size)))
        out.add(PyCandidate(run, full.length))
        val tail = ranked.subList(minOf(inject, ranked.size), ranked.size)
        // One ranked entry stays before the decodes when the run is inserted, two when it leads,
        // fewer if the tail is shorter.
        val keep = minOf(insertAt - inject - 1, tail.size)
        out.addAll(tail.subList(0, keep))
        out.addAll(compounds)
        out.addAll(tail.subList(keep, tail.size))
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /** Beam decode (K texts per position) of a 3..20-letter key that mixes full syllables, word and
     *  abbreviation hits and bare initials; returns the [n] best texts. */
    private fun abbrMixedDecodeNbest(full: String, n: Int): List<String> {
        val L = full.length; if (L !in 3..20) return emptyList()
        val K = 10
        val st = Array(L + 1) { ArrayList<Pair<Double, String>>(K) }
        fun push(q: Int, sc: Double, txt: String) {
            val lst = st[q]
            for (i in lst.indices) if (lst[i].second == txt) {
                // A text already in the beam is never added twice; it only takes the better of the
                // two scores.
                if (sc > lst[i].first) lst[i] = Pair(sc, txt); return
            }
            if (lst.size < K) { lst.add(Pair(sc, txt)); return }
            var mi = 0
            for (i in 1 until lst.size) if (lst[i].first < lst[mi].first) mi = i
            // A full beam drops its lowest score, and only for a strictly higher new score.
            if (sc > lst[mi].first) lst[mi] = Pair(sc, txt)
        }
        // Sentence-final particles at the very start are penalised.
        fun lm(prev: String, seg: String): Double {
            var s = 0.0
            if (prev.isEmpty() && seg[0] in "\u5417\u5462\u5427\u561b\u54af\u55bd\u5566") s -= 2.0
            s += segmentLmScore(seg, prev.lastOrNull()?.toString() ?: "", if (prev.length >= 2) prev[prev.length - 2].toString() else "")
            return s
        }
        fun wordEdge(q: Int, st0: Pair<Double, String>, w: String, off: Double) =
            push(q, st0.first + logEffProb(w) + lm(st0.second, w) + (if (w.length >= 2) w.length.toDouble() else 0.0) - off, st0.second + w)
        st[0].add(Pair(0.0, ""))
        for (p in 0 until L) {
            for (st0 in st[p].toList()) {
                // Word edges of 2..8 letters; abbreviation, mixed and hot-phrase hits pay a flat penalty.
                for (q in (p + 2)..minOf(L, p + 8)) {
                    val k = full.substring(p, q)
                    data.words[k]?.take(6)?.forEach { wordEdge(q, st0, it, 0.0) }
                    data.abbr[k]?.take(16)?.forEach { wordEdge(q, st0, it, 2.5) }
                    data.mixedTop[k]?.take(6)?.forEach { wordEdge(q, st0, it, 2.5) }
                    data.hotByKey[k]?.take(6)?.forEach { wordEdge(q, st0, it, 2.5) }
                }
                // Single-syllable edges, longest syllable first: up to 6 chars each, the preferred char
                // gets a bonus that is larger at the end of the key.
                for (l in minOf(6, L - p) downTo 1) {
                    val syl = full.substring(p, p + l)
                    if (syl !in data.syllables) continue
                    val q = p + l
                    val pref = preferredCharForSyllable(syl)
                    val cs = data.chars[syl] ?: continue
                    cs.take(6).forEach { ch ->
                        val c = ch.toString()
                        // Example: the preferred char ending the key gains 2.0, and 0.5 anywhere
                        // else.
                        val lpb = if (c == pref) { if (q == L) 2.0 else 0.5 } else 0.0
                        push(q, st0.first + logUniProb(c) + lm(st0.second, c) + lpb, st0.second + c) }
                }
                // Bare-initial edges (penalised): up to 6 priority / single-letter chars for the initial.
                // The tone char of a final initial (else the first pool char) gets a bonus, and the tone
                // char is added even when it is outside those 6.
                run tail@{
                    val full2 = full[p]; val head = priorityCharsForInitial(full2) + singleLetterChars(full2).joinToString("")
                    val prio = head.toList().distinct().take(6)
                    val engPick = if (p + 1 == L) tailToneCharForInitial(full2) else ""
                    val picks = engPick.ifEmpty { prio.firstOrNull()?.toString() ?: "" }
                    for (ch in prio) {
                        val c = ch.toString()
                        // Bare initials cost 4.0, so the picked char nets -2.0 and the others -4.0
                        // on top of their unigram and LM scores.
                        push(p + 1, st0.first + logUniProb(c) + lm(st0.second, c) + (if (c == picks) 2.0 else 0.0) - 4.0, st0.second + c)
                    }
                    val pi = if (engPick.isNotEmpty()) prio.indexOf(engPick[0]) else -1
                    // Gives a tone char that is missing from prio its own edge, with the same net
                    // -2.0 as a pick.
                    if (engPick.isNotEmpty() && (pi < 0 || pi >= prio.size))
                        push(p + 1, st0.first + logUniProb(engPick) + lm(st0.second, engPick) + 2.0 - 4.0, st0.second + engPick)
                }
            }
        }
        // Empty when no path reaches the end of the key; otherwise the texts come best score
        // first.
        return st[L].sortedByDescending { it.first }.take(n).map { it.second }
    }

    /** Whole-input sentence decode of a 6..64-letter full key: best path over word edges, hot-phrase
     *  edges and single-syllable edges (unigram prob + LM). Empty when out of range or unreachable. */
    private fun sentenceDecodeFull(full: String): String {
        val len = full.length
        if (len < 6 || len > 64) return ""
        // Negative infinity marks positions that no edge reaches yet.
        val score = DoubleArray(len + 1) { Double.NEGATIVE_INFINITY }
        val text = arrayOfNulls<String>(len + 1)
        score[0] = 0.0
        text[0] = ""
        // Sentence-final particles at the very start are penalised.
        fun lm(prefix: String, seg: String): Double {
            val head = if (prefix.isEmpty() && seg[0] in "\u5417\u5462\u5427\u561b\u54af\u55bd\u5566") -2.0 else 0.0
            val p1 = prefix.lastOrNull()?.toString() ?: ""
            val p2 = if (prefix.length >= 2) prefix[prefix.length - 2].toString() else ""
            return segmentLmScore(seg, p1, p2) + head
        }
        fun relax(q: Int, sc: Double, t: String) {
            if (sc > score[q]) {
                score[q] = sc
                text[q] = t
            }
        }
        for (p in 0 until len) {
            // Edges only go forward and p rises, so score[p] is final here; unreachable positions
            // are skipped.
            val prefix = text[p] ?: continue
            for (q in (p + 2)..minOf(len, p + 12)) {
                val sub = full.substring(p, q)
                val ws = data.words[sub]
                ws?.take(6)?.forEach { w ->
                    relax(q, score[p] + logEffProb(w) + lm(prefix, w) + (if (w.length >= 2) w.length.toDouble() else 0.0), prefix + w)
                }
                // Hot phrases not already among the word hits, only under their own primary key.
                data.hotByKey[sub]?.take(4)?.forEach { w ->
                    if (ws?.contains(w) != true && data.primaryKey(w) == sub)
                        relax(q, score[p] + logEffProb(w) + lm(prefix, w) + w.length, prefix + w)
                }
            }
            for (l in minOf(6, len - p) downTo 1) {
                val syl = full.substring(p, p + l)
                if (syl !in data.syllables) continue
                val q = p + l
                val pref = preferredCharForSyllable(syl)
                data.chars[syl]?.take(6)?.forEach { c ->
                    val ch = c.toString()
                    val pb = if (ch == pref) { if (q == len) 2.0 else 0.5 } else 0.0
                    relax(q, score[p] + logUniProb(ch) + lm(prefix, ch) + pb, prefix + ch)
                }
            }
        }
        // Empty when no segmentation covers the whole key.
        return text[len] ?: ""
    }

    /** Texts of the full-sentence N-best for [full]. */
    internal fun sentenceDecodeFullNbest(full: String, k: Int): List<String> =
        sentenceDecodeFullScored(full, k).map { it.text }

    /** Full-sentence N-best for [full], memoized for the last key (input, k, dictionary and [dpGen]). */
    internal fun sentenceDecodeFullScored(full: String, k: Int): List<T9SentenceAlt> {
        // A new PinyinData changes its identity hash, so replacing [data] invalidates the memo.
        val key = "$full|$k|${data.words.size}|${System.identityHashCode(data)}|$dpGen"
        fullNbMemo?.let { if (it.first == key) return it.second }
        val r = sentenceDecodeFullScoredRun(full, k)
        // Key and result are published as one Pair, so a reader never pairs a key with another
        // key's result.
        fullNbMemo = Pair(key, r)
        return r
    }

}
