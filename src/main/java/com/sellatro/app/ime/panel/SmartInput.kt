/*
 * Reorders and extends pinyin candidate lists for the 26-key layout. decorate26 is the entry
 * point: a whole-buffer English word from EnglishCorrector is slotted in by withEnglish; otherwise
 * autoCorrectLead may promote a corrected word, and withMixedSentence may then put a
 * Chinese-English-Chinese sentence first. cleanParse and pinyinInProgress are syllable-splitting
 * dynamic programs that most of these decisions rely on, while typoBadness and spotVariants feed
 * the correction search. withCompletion works on its own and adds a longer phrase right after the
 * lead. The object keeps no mutable state.
 */
package com.sellatro.app.ime.panel

/**
 * Smart-input helpers for the 26-key pinyin candidates:
 *  - obvious spelling typo recovery above ordinary fuzzy/pinyin candidates;
 *  - confident zh/en mixing for common English words;
 *  - completion of the lead candidate into a longer phrase.
 */
object SmartInput {
    /**
     * The minimum word frequency a corrected candidate needs before autoCorrectLead promotes it.
     */
    private const val AUTO_FIX_MIN_FREQ = 100
    /**
     * A full-length lead at or above this frequency counts as a real word, so withEnglish uses
     * slot 1 instead of 0.
     */
    private const val MIXED_REAL_WORD_FREQ = 50

    /** Adjacent letters on a QWERTY layout. */
    private val KEY_NEIGHBORS = mapOf(
        'q' to "wa", 'w' to "qesa", 'e' to "wrsd", 'r' to "etdf", 't' to "ryfg",
        'y' to "tugh", 'u' to "yijh", 'i' to "uokj", 'o' to "iplk", 'p' to "ol",
        'a' to "qwsz", 's' to "awedxz", 'd' to "serfcx", 'f' to "drtgvc",
        'g' to "ftyhbv", 'h' to "gyujnb", 'j' to "huikmn", 'k' to "jiolm",
        'l' to "kop", 'z' to "asx", 'x' to "zsdc", 'c' to "xdfv",
        'v' to "cfgb", 'b' to "vghn", 'n' to "bhjm", 'm' to "njk",
    )
    /**
     * spotVariants inserts each of these letters after a suspect position to model a dropped
     * keystroke.
     */
    private const val MISSING_LETTERS = "aeiounhg"
    /**
     * sylOk rejects these syllables, so readings that use them never count as a clean parse.
     */
    private val INTERJECTION_SYLLABLES = setOf("n", "ng", "m", "hm", "hng")

    /**
     * These buffers skip the three-letter minimum in withEnglish and, unless they parse as clean
     * pinyin, get the English word at slot 0.
     */
    private val MIXED_STRONG_SHORT = setOf(
        "ok", "ppt", "pdf", "app", "vip", "ceo", "kpi", "okr", "api", "gps", "usb", "wps"
    )

    /**
     * Inserts a confident whole-English word for the buffer when mixing is on;
     * otherwise applies typo recovery and, if possible, a mixed zh/en sentence.
     */
    fun decorate26(buffer: String, cands: List<PyCandidate>, mixedEnglish: Boolean,
                   en: EnglishCorrector): List<PyCandidate> {
        // The English path wins; only when it yields null do typo recovery and sentence mixing
        // run.
        val english = if (mixedEnglish && en.ready()) en.mixedWord(buffer) else null
        return if (english != null) {
            withEnglish(buffer, english, cands)
        } else {
            withMixedSentence(buffer, autoCorrectLead(buffer, cands), mixedEnglish, en)
        }
    }

    /** Puts a frequent corrected word first when the buffer looks like misspelt pinyin. */
    fun autoCorrectLead(buffer: String, ranked: List<PyCandidate>): List<PyCandidate> {
        if (buffer.length < 4 || ranked.isEmpty()) return ranked
        if (buffer.any { it !in 'a'..'z' }) return ranked
        val lead = ranked[0]
        // A phrase, an emoji trigger or a word already chosen for this code keeps the current
        // order.
        if (lead.phrase || lead.emojiTrigger != null ||
            PinyinEngine.selectedOnCode(buffer, lead.text)) return ranked
        if (lead.consume == buffer.length && PinyinEngine.wordFreqOf(lead.text) > 0) return ranked
        val bad = typoBadness(buffer)
        if (bad == 0) return ranked
        // A trailing lone "n" or "g" only allows adjacent-letter swaps.
        val tailOnly = bad < 0
        var best: String? = null
        var bestCost = Int.MAX_VALUE
        var bestFreq = 0
        val tried = HashSet<String>()
        // Both generators are merged and deduplicated by key. Each variant must parse cleanly and
        // its top candidate must cover the whole variant with at least two characters.
        for (v in CorrectionEngine.variants(buffer) + spotVariants(buffer)) {
            if (!tried.add(v.key)) continue
            if (tailOnly && v.reason != "swap") continue
            if (!cleanParse(v.key)) continue
            val top = PinyinEngine.candidates(v.key).firstOrNull() ?: continue
            if (top.consume != v.key.length || top.text.length < 2) continue
            val f = PinyinEngine.wordFreqOf(top.text)
            // Lowest cost wins and ties go to the higher frequency. A missing-letter variant (cost
            // 36) therefore beats a neighbor replacement (cost 42) once both reach 100.
            if (f >= AUTO_FIX_MIN_FREQ &&
                (v.cost < bestCost || (v.cost == bestCost && f > bestFreq))) {
                bestCost = v.cost; bestFreq = f; best = top.text
            }
        }
        val fixed = best ?: return ranked
        // The fix is credited with the whole buffer, and any copy of it further down is dropped.
        return listOf(PyCandidate(fixed, buffer.length)) + ranked.filter { it.text != fixed }
    }

    private fun withEnglish(buffer: String, english: String,
                            cands: List<PyCandidate>): List<PyCandidate> {
        val lower = buffer.lowercase()
        val strong = lower in MIXED_STRONG_SHORT
        if (lower.length < 3 && !strong) return cands
        // Clean pinyin under 4 letters is left unchanged and longer clean pinyin gets slot 2.
        // Strong words get slot 0. Other inputs of 4 or more letters get slot 1 if the lead is
        // real or pinyin is still being typed, else 0. A non-strong, non-clean 3-letter buffer
        // gets slot 3.
        val at = when {
            cleanParse(lower) -> if (lower.length < 4) return cands else 2
            strong -> 0
            lower.length >= 4 -> {
                val lead = cands.firstOrNull()
                val leadReal = lead != null && lead.consume == buffer.length &&
                    PinyinEngine.wordFreqOf(lead.text) >= MIXED_REAL_WORD_FREQ
                if (leadReal || pinyinInProgress(lower)) 1 else 0
            }
            else -> 3
        }
        val rest = cands.filter { it.text != english }
        // Clamping means a short list simply gets the word appended.
        val insertAt = minOf(at, rest.size)
        return rest.take(insertAt) + PyCandidate(english, buffer.length, false, null, false, true) +
            rest.drop(insertAt)
    }

    private fun withMixedSentence(buffer: String, cands: List<PyCandidate>,
                                  mixedEnglish: Boolean,
                                  en: EnglishCorrector): List<PyCandidate> {
        val sentence = if (mixedEnglish && en.ready()) mixedSentence(buffer, en) else null
        if (sentence == null) return cands
        return listOf(PyCandidate(sentence, buffer.length, false, null, false, true)) +
            cands.filter { it.text != sentence }
    }

    /**
     * If a confident English word is embedded in still-unresolved pinyin,
     * resolve the Chinese halves and put the word back as a literal segment;
     * otherwise returns null.
     */
    private fun mixedSentence(buffer: String, en: EnglishCorrector): String? {
        val lower = buffer.lowercase()
        // Needs at least six letters that neither parse cleanly nor read as pinyin in progress.
        if (lower.length < 6 || cleanParse(lower) || pinyinInProgress(lower)) return null
        if (lower.any { it !in 'a'..'z' }) return null
        var best: String? = null
        var bestLen = 0
        // Tries every substring of three or more letters except the whole buffer, with longer ends
        // first. Only a strictly longer word replaces the best, so on ties the earliest start
        // stays. Both sides must parse cleanly and decode to text without Latin letters. For
        // length 8 with i=2 and j=7, the word is chars 2 to 6 between a 2-letter left and a
        // 1-letter right.
        for (i in 0 until lower.length) {
            for (j in lower.length downTo i + 3) {
                val len = j - i
                if (i == 0 && j == lower.length) continue
                if (len <= bestLen) continue
                val w = lower.substring(i, j)
                val word = en.mixedWord(w) ?: continue
                if (cleanParse(w)) continue
                val left = lower.substring(0, i)
                val right = lower.substring(j)
                if (left.isNotEmpty() && !cleanParse(left)) continue
                if (right.isNotEmpty() && !cleanParse(right)) continue
                val l = if (left.isEmpty()) "" else decodeWhole(left) ?: continue
                val r = if (right.isEmpty()) "" else decodeWhole(right) ?: continue
                best = l + word + r
                bestLen = len
            }
        }
        return best
    }

    /**
     * Repeatedly takes the top candidate and consumes its length, for at most eight rounds. It
     * returns null on no candidate, no progress, Latin output, or input still left over.
     */
    private fun decodeWhole(part: String): String? {
        val out = StringBuilder()
        var rest = part
        repeat(8) {
            val c = PinyinEngine.candidates(rest).firstOrNull() ?: return null
            if (c.consume <= 0) return null
            if (c.text.any { it in 'a'..'z' || it in 'A'..'Z' }) return null
            out.append(c.text)
            if (c.consume >= rest.length) return out.toString()
            rest = rest.substring(c.consume)
        }
        return null
    }

    /** Neighbor/missing-letter placement near the syllable containing a typo. */
    private fun spotVariants(key: String): List<CorrectionVariant> {
        // A segment that is a lone consonant, or that starts with a vowel after the first, marks a
        // range from one before it to one past it. A length-1 segment at offset 3 marks 2, 3 and
        // 4, clamped to the key.
        val segs = PinyinEngine.segment(key)
        val spots = LinkedHashSet<Int>()
        var at = 0
        for ((i, seg) in segs.withIndex()) {
            val vowel = seg[0] in "aoe"
            if ((seg.length == 1 && !vowel) || (i > 0 && vowel)) {
                for (q in maxOf(0, at - 1)..minOf(key.length - 1, at + seg.length)) spots += q
            }
            at += seg.length
        }
        val out = ArrayList<CorrectionVariant>()
        for (p in spots) {
            KEY_NEIGHBORS[key[p]]?.forEach {
                out += CorrectionVariant(key.substring(0, p) + it + key.substring(p + 1), 42, "neighbor")
            }
            for (m in MISSING_LETTERS) {
                out += CorrectionVariant(key.substring(0, p + 1) + m + key.substring(p + 1), 36, "missing")
            }
        }
        return out
    }

    /**
     * j is the syllable's start offset in the key.
     */
    private fun sylOk(syl: String, j: Int, atEndLoneVowel: Boolean): Boolean {
        if (!PinyinEngine.isSyllable(syl) || syl in INTERJECTION_SYLLABLES) return false
        // A vowel-initial syllable is accepted only at the start or as a lone trailing vowel.
        return j <= 0 || syl[0] !in "aoe" || atEndLoneVowel
    }

    internal fun cleanParse(key: String): Boolean {
        val n = key.length
        // ok[i] is true when the first i letters split into accepted syllables of at most six
        // letters. A lone vowel is allowed only as the last letter. An empty key is true.
        val ok = BooleanArray(n + 1).also { it[0] = true }
        for (i in 1..n) for (j in maxOf(0, i - 6) until i) {
            if (ok[i]) break
            if (!ok[j]) continue
            val s = key.substring(j, i)
            if (sylOk(s, j, i == n && s.length == 1)) ok[i] = true
        }
        return ok[n]
    }

    internal fun pinyinInProgress(key: String): Boolean {
        val n = key.length
        // Same split without the lone-final-vowel exception. The key is in progress if a tail of
        // up to five letters after a reachable split is a syllable prefix that starts with a
        // consonant unless it begins the key. An empty key gives false.
        val ok = BooleanArray(n + 1).also { it[0] = true }
        for (i in 1..n) for (j in maxOf(0, i - 6) until i) {
            if (ok[i]) break
            if (!ok[j]) continue
            val s = key.substring(j, i)
            if (sylOk(s, j, false)) ok[i] = true
        }
        for (j in maxOf(0, n - 5) until n) {
            if (!ok[j]) continue
            val tail = key.substring(j)
            if ((j <= 0 || tail[0] !in "aoe") && PinyinEngine.isSyllablePrefix(tail)) return true
        }
        return false
    }

    /**
     * Counts bare consonant segments and vowel-initial segments after the first. A trailing lone
     * consonant other than n or g is ignored, and a trailing n or g with no earlier fault returns
     * -1. It returns 0 if the text from the first fault, alone or joined to the segment before it,
     * is still a syllable prefix.
     */
    private fun typoBadness(key: String): Int {
        if (cleanParse(key)) return 0
        val segs = PinyinEngine.segment(key)
        var bad = 0; var firstBad = -1
        for ((i, seg) in segs.withIndex()) {
            val vowel = seg[0] in "aoe"
            val last = i == segs.lastIndex
            val bareOnset = seg.length == 1 && !vowel
            val lonely = i > 0 && vowel && !(last && seg.length == 1)
            if (bareOnset) {
                val lone = last && i > 0 && seg != "n" && seg != "g"
                if (lone) continue
                if (last && i > 0 && bad == 0) return -1
            } else if (!lonely) continue
            bad++; if (firstBad < 0) firstBad = i
        }
        if (bad == 0) return 0
        val rest = segs.drop(firstBad).joinToString("")
        val prev = if (firstBad > 0) segs[firstBad - 1] else ""
        if ((rest.length >= 2 && PinyinEngine.isSyllablePrefix(rest)) ||
            (prev.isNotEmpty() && PinyinEngine.isSyllablePrefix(prev + rest))) return 0
        return bad
    }

    fun withCompletion(cands: List<PyCandidate>, inputLen: Int, tail: String): List<PyCandidate> {
        val lead = cands.firstOrNull() ?: return cands
        // Only a plain lead that covers all input is completed. The first completion of tail plus
        // lead goes in slot 1 unless it is already in the top three.
        if (lead.consume != inputLen || lead.phrase || lead.numUpper || lead.emojiTrigger != null) return cands
        val done = PinyinEngine.completeTail(tail + lead.text)
        if (done.isEmpty()) return cands
        val full = lead.text + done[0]
        if (cands.take(3).any { it.text == full }) return cands
        return listOf(lead, PyCandidate(full, inputLen, false, null, false, true)) + cands.drop(1)
    }
}
