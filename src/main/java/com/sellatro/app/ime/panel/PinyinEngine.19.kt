package com.sellatro.app.ime.panel

import java.io.IOException

object PinyinEngine {

    @Volatile
    private var fullLoaded = false
    internal var data = PinyinData()
    private var contextWord = ""
    private var userPairs: Map<String, Map<String, Int>> = emptyMap()
    private var fuzzyPairs: Set<String> = emptySet()
    @Volatile
    private var inputSession: InputSession = InputSession.UNKNOWN
    private var contextWordFocus = ""

    /** A single char fits if it is in fullSyl; a longer word fits only if it types the whole seq. */
    internal fun withShortContextFits(
        fullSyl: HashSet<Char>,
        seq: String,
        c: PyCandidate
    ): Boolean {
        return if (c.text.length == 1) {
            fullSyl.contains(c.text[0])
        } else {
            typesFully(c.text, seq)
        }
    }

    /** Reorders the leading homophones by the context word when a full syllable is typed. */
    private fun withContext26(
        ranked: List<PyCandidate>,
        full: String,
    ): List<PyCandidate> {
        val prev = this.contextWord
        if (!this.fullLoaded || full.length > 4 || ranked.size < 2) {
            return ranked
        }
        if (prev.isEmpty()) {
            return ranked
        }
        if (!this.data.syllables.contains(full)) {
            return ranked
        }
        // The context word applies only in the input focus it was recorded in, so a word from
        // another field is ignored.
        if (this.inputSession.focusToken.isEmpty() || this.inputSession.focusToken != this.contextWordFocus) {
            return ranked
        }
        // Only single chars that have the typed syllable as a reading may move.
        val zone = minOf(ranked.size, 8)
        val fits: (PyCandidate) -> Boolean = { c ->
            c.text.length == 1 && (data.charReadings[c.text[0]]?.contains(full) == true)
        }
        val exact: (String) -> Boolean = { false }
        return rerankByContext(ranked, 0, zone, prev, full, fits, exact)
    }

    /** Moves candidates in from..zone that pair well with prev to the front of that block. */
    private fun rerankByContext(
        ranked: List<PyCandidate>,
        from: Int,
        zone: Int,
        prev: String,
        code: String,
        fits: (PyCandidate) -> Boolean,
        exact: (String) -> Boolean,
    ): List<PyCandidate> {
        var out = ranked
        // -1 stands for a prev that has no word id.
        val prevRow = this.data.wbIds.get(prev) ?: -1

        // Char bigram pass: candidates strongly paired with the last char of prev go first.
        val row: Map<String, Int>? = this.data.bi.get(prev.last().toString())
        if (row != null) {
            val strong: MutableList<Pair<PyCandidate, Double>> = ArrayList()
            val others: MutableList<PyCandidate> = ArrayList()
            var i = from
            val n = zone
            while (i < n) {
                val c: PyCandidate = out[i]
                val t: String = c.text
                // Multi-char candidates score 0 here unless exact accepts them. Single chars are
                // looked up by their first char in prev's bigram row.
                val p: Int = if (t.length != 1 && !exact(t)) 0 else row.get(t.substring(0, 1))?: 0
                val wb: Double = wordBiScore(prevRow, t)
                // A multi-char candidate also needs a positive curated frequency to count as
                // strong.
                val real: Boolean = !(t.length != 1 && curatedFreq(t) <= 0)
                // Strong means a char bigram count of at least 1000 or a word bigram score of at
                // least 2.0. For example, p=1200 and wb=0.5 give a score of 1200+5000=6200.
                if ((p >= 1000 || wb >= 2.0) && real && fits(c)) strong.add(c to p + wb * 10000.0)
                else others.add(c)
                i++
            }
            if (strong.isNotEmpty()) {
                strong.sortByDescending { it.second }
                // Items before from and from zone on keep their positions.
                out =
                    out.subList(0, from) +
                            strong.map { it.first } + others + out.subList(zone, out.size)
            }
        }
        // Word context pass: user pairs, ctxNext pairs and word bigrams go first.
        val wrow: Map<String, Int>? = this.data.ctxNext.get(prev)
        val urow: Map<String, Int>? = this.userPairs.get(prev)
        if (wrow != null || urow != null) {
            val hits: MutableList<Pair<PyCandidate, Double>> = ArrayList()
            val rest: MutableList<PyCandidate> = ArrayList()
            var i = from
            while (i < zone) {
                val c: PyCandidate = out[i]
                val ws: Int = wrow?.get(c.text)?: 0
                val us: Int = (urow?.get(c.text)?: 0)
                // A user pair outweighs any ctxNext count: one user count is worth 100000 ctxNext
                // counts.
                val sc = ws + us * 100000.0
                val wb: Double = wordBiScore(prevRow, c.text)
                if (sc > 0 && fits(c)) hits.add(c to sc + 1_000_000_000.0)
                else if (wb > 0 && fits(c)) hits.add(c to (5000.0 * wb))
                else rest.add(c)
                i++
            }
            if (hits.isNotEmpty()) {
                if (hits.size > 1) hits.sortByDescending { it.second }
                val head: PyCandidate = out[from]
                // A pair hit displaces the head; word-bigram hits alone keep it first.
                val keepHead = hits[0].second < 1_000_000_000.0
                out =
                    ArrayList<PyCandidate>(out.size).apply {
                        addAll(out.subList(0, from))
                        if (keepHead) add(head)
                        // Compared by identity, so the head kept at the front is not added a
                        // second time.
                        for (h in hits) if (!keepHead || h.first !== head) add(h.first)
                        for (r in rest) if (!keepHead || r !== head) add(r)
                        addAll(out.subList(zone, out.size))
                    }
            }
        }
        // Put the original head back if it consumed the whole code and has a higher
        // code count than the candidate that replaced it.
        val was = ranked[from]
        val now = out[from]
        // Only a head that consumed the whole code can be restored, and only when its codeCount
        // beats the new head's. A tie keeps the reordered list.
        if (now !== was && was.consume >= code.length) {
            val cw: Int = codeCount(code, was.text)
            val cn: Int = codeCount(code, now.text)
            if (cw > cn) {
                val l = out.toMutableList()
                l.remove(was)
                l.add(from, was)
                out = l
            }
        }
        return out
    }

    /**
     * After a numeral context word (other than a lone 一), moves the best-ranked
     * measure word that consumes and exactly reads the code to the front.
     */
    private fun withClassifier(
        cands: List<PyCandidate>,
        code: String,
        t9: Boolean,
    ): List<PyCandidate> {
        val prev: String = contextWord
        // The context word must consist entirely of numeral chars or ASCII digits, optionally led
        // by 第.
        if (prev == "一" || !NUMERAL_CONTEXT.matches(prev)) return cands
        if (contextWordFocus != inputSession.focusToken) return cands
        var best = -1
        var bestRank = 59
        var i = 0;
        val n = minOf(cands.size, 32)
        while (i < n) {
            val c = cands[i]
            if (c.text.length == 1 && c.consume >= code.length) {
                val r = "个天次年点块位件条只本杯分岁元号月周遍张家种斤瓶台辆节层份场句口双套顿趟米秒页集章首头支把根封所间座部群批期名包盒箱袋".indexOf(c.text)
                // In T9 mode the code is digits and must spell the char exactly. Otherwise the
                // code must be one of the char's readings.
                if (r in 0..<bestRank && if (t9) spellsExactly(c.text, code) else data.charReadings[c.text[0]]?.contains(code) == true) {
                    best = i
                    bestRank = r
                }
            }
            i++
        }
        // best == 0 is already at the front, so the list is returned as is.
        return if (best > 0) listOf(cands[best]) + cands.filterIndexed { idx, _ -> idx != best } else cands
    }

    /** True if each char of w from i on types the code from at on, by the digits of a
     * full reading or by the first digit of a longer reading, ending exactly at its end. */
    private fun typesFully(w: String, code: String, i: Int = 0, at: Int = 0): Boolean {
        // The match succeeds only when the last char ends exactly at the end of the code, with no
        // digits left over.
        if (i == w.length) return at == code.length
        val rs: List<String>? = data.charReadings[w[i]]
        if (rs == null) return false
        for (r in rs) {
            val d: String = PinyinData.lettersToDigits(r)
            if (code.startsWith(d, at) && typesFully(w, code, i + 1, at + d.length)) return true
            // A reading whose digits are "426" can match either "426" or just "4" as an initial.
            if (d.length > 1 && at < code.length && code.get(at) == d.get(0) &&
                typesFully(w, code, i + 1, at + 1)
            ) return true
        }
        return false
    }

    /** Adds chars that often follow the last context char (bigram count of at least
     * 20000) and have a reading whose digits start with seq. */
    private fun injectContextChars(pool: MutableList<PoolItem>, seq: String) {
        if (seq.length !in 1..3 || contextWord.isEmpty()) return
        if (inputSession.focusToken.isEmpty() || inputSession.focusToken != contextWordFocus) return
        val prev = contextWord.lastOrNull()?.toString()?: return
        val row = data.bi[prev]?: return
        for ((ch, row_) in row) {
            if (row_ < 20000 || ch.length != 1) continue
            val rs = data.charReadings[ch[0]]?: continue
            if (rs.any { PinyinData.lettersToDigits(it).startsWith(seq) }) {
                pool.add(PoolItem(ch, seq.length, row_, 6.0))
            }
        }
    }

    /** Reachable chars: syllables whose T9 digit-seq equals ours that have no candidate yet. */
    private fun withReachableChars(
        ranked: List<PyCandidate>,
        seq: String,
        limit: Int,
    ): List<PyCandidate> {
        if (seq.length !in 1..4)
            return ranked

        // have starts with the candidates already shown, and every char added goes into it, so no
        // char appears twice.
        var have = ranked.take(limit).mapTo(HashSet()) { it.text }
        val missing = ArrayList<String>() // exact reading
        val fuzzy = ArrayList<String>() // fuzzy-variant reading
        for (syl in data.syllables) {
            if (PinyinData.lettersToDigits(syl) != seq) continue
            for (ch in data.chars[syl] ?: continue) {
                val t = ch.toString()
                if (t in have) continue
                if ((data.uni[t]?: 0) <= 0) continue
                have.add(t)
                missing.add(t)
            }
        }
        // Chars of the fuzzy variants of the matching syllables.
        if (fuzzyPairs.isNotEmpty()) for (syl in data.syllables) {
            if (PinyinData.lettersToDigits(syl) != seq) continue
            for (v in fuzzyCharSyllables(syl)) {
                for (ch in data.chars[v] ?: continue) {
                    val t = ch.toString()
                    if (t in have) continue
                    if ((data.uni[t]?: 0) <= 0) continue
                    have.add(t)
                    fuzzy.add(t)
                }
            }
        }
        // Sorted by unigram count, so take(3) below picks the most frequent fuzzy chars.
        if (fuzzy.size > 1) fuzzy.sortByDescending { data.uni[it]?: 0 }
        if (missing.isEmpty() && fuzzy.isEmpty()) return ranked

        // The first 48 stay; after them, the top three fuzzy chars, then up to 48 chars
        // (added ones included) before the words.
        val at = minOf(48, ranked.size)
        val head = ranked.subList(0, at)
        val tail = ranked.subList(at, ranked.size)
        val tailChars = ArrayList<PyCandidate>()
        val tailWords = ArrayList<PyCandidate>()
        for (c in tail) (if (c.text.length == 1) tailChars else tailWords).add(c)
        for (t in missing) tailChars.add(PyCandidate(t, seq.length)) // consume = whole seq
        val fuzzyRest = fuzzy.drop(3).toHashSet()
        for (t in fuzzyRest) tailChars.add(PyCandidate(t, seq.length))
        // Non-fuzzy chars sort before the remaining fuzzy chars, then by unigram count.
        if (tailChars.size > 1) tailChars.sortWith(
            compareByDescending<PyCandidate> { it.text !in fuzzyRest }.thenByDescending { data.uni[it.text]?: 0 }
        )
        val out = ArrayList<PyCandidate>(limit)
        out.addAll(head)
        for (t in fuzzy.take(3)) out.add(PyCandidate(t, seq.length))
        out.addAll(tailChars.take(48))
        out.addAll(tailWords)
        out.addAll(tailChars.drop(48))
        // The output never exceeds limit.
        return if (out.size > limit) out.subList(0, limit) else out
    }

    @Throws(IOException::class)
    private fun t9AbbrKeys(seq: String): List<String> {
        // The key list starts with one empty key, and each digit multiplies the keys by its letter
        // count. Two digits with 3 letters each give 9 keys.
        var keys = listOf("")
        for (d in seq) {
            val letters = t9InitialLetters(d)
            // A digit with no initial letters rules out every abbreviation.
            if (letters.isEmpty()) return emptyList()
            val next = ArrayList<String>(keys.size * letters.length)
            for (k in keys) for (l in letters) next.add(k + l)
            keys = next
        }
        return keys.filter { it in data.abbr }
    }

    private val NUMERAL_CONTEXT = Regex("^第?[0-9零〇一二两三四五六七八九十百千万亿几半]+$")
}
