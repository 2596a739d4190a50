package com.sellatro.app.ime.panel

import kotlin.math.ln

/**
 * On-device English spellcheck / autocorrect — no network.
 *
 * The word list doubles as a frequency ranking: the first word line is ranked most
 * common. Corrections are only ever offered against words in the list, choosing the
 * candidate with the best (frequency, edit cost) score — so the suggestion is what
 * people actually mean, not the mathematically closest word.
 * Autocorrect applies when exactly one candidate is clearly better than the rest.
 */
class EnglishCorrector {

    data class Suggestion(val text: String, val kind: Kind)
    enum class Kind { TYPED, FIX, COMPLETE }

    // word -> rank (0 = most common), built in load()
    @Volatile private var rank: Map<String, Int> = emptyMap()
    // all ranked words in alphabetical order, for prefix search
    @Volatile private var sorted: Array<String> = emptyArray()
    // exact fixes from "typo=fix" lines
    @Volatile private var fixes: Map<String, String> = emptyMap()
    // lowercase word -> preferred spelling, from "^Spelling" lines
    @Volatile private var display: Map<String, String> = emptyMap()
    // words the user wrote themselves; never corrected
    private val userWords: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    fun load(text: String) {
        val r = HashMap<String, Int>(100_000)
        val fx = HashMap<String, String>()
        val dp = HashMap<String, String>()
        var next = 0
        // trim() below also drops a trailing '\r' from CRLF text.
        for (raw in text.split('\n')) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                line[0] == '^' -> dp[line.substring(1).lowercase()] = line.substring(1)
                line.indexOf('=') > 0 -> {
                    val eq = line.indexOf('=')
                    // Lookups use the lowercased input, so only lowercase typo keys can ever
                    // match.
                    fx[line.substring(0, eq)] = line.substring(eq + 1)
                }
                // A repeated word keeps its first, better rank, and ranks stay dense from 0.
                !r.containsKey(line) -> { r[line] = next++ }
            }
        }
        val sortedWords = r.keys.toTypedArray()
        sortedWords.sort()
        fixes = fx
        display = dp
        sorted = sortedWords
        rank = r // publish last so readers never see a half-built corrector
    }

    /**
     * An empty or fix-only list never becomes ready, so autoCorrect and suggestions stay inert.
     */
    fun ready(): Boolean = rank.isNotEmpty()

    /**
     * The preferred spelling of [buffer] when it is a known word: ranked within
     * MIXED_MAX_RANK, written by the user before, or given a display spelling.
     * Words in MIXED_BLOCKED are never returned.
     */
    fun mixedWord(buffer: String): String? {
        if (buffer.length < 2 || !lettersOnly(buffer)) return null
        val low = buffer.lowercase()
        if (low in MIXED_BLOCKED) return null
        val r = rank[low]
        val known = (r != null && r <= MIXED_MAX_RANK) ||
            low in userWords || low in display
        return if (known) (display[low] ?: low) else null
    }

    /** Remember what the user wrote, so it's never "corrected" again. */
    fun addUserWord(word: String) {
        val w = word.lowercase()
        // Stored lowercase, so lookups must lowercase too, as isWord() and autoCorrect() do.
        if (w.isNotEmpty()) userWords.add(w)
    }

    fun isWord(word: String): Boolean = word.lowercase().let { rank.containsKey(it) || it in userWords }

    /**
     * The single correction to apply automatically to [typed].
     * null means "leave it alone".
     */
    fun autoCorrect(typed: String): String? {
        if (!ready() || typed.isEmpty() || !lettersOnly(typed)) return null
        val low = typed.lowercase()

        // listed fixes apply directly
        fixes[low]?.let { fix ->
            if (low == "i") return if (typed == "i") "I" else null // already a word; just case it
            return matchCase(typed, fix)
        }
        if (typed.length < 3) return null
        // all-caps input is left alone
        if (typed == typed.uppercase()) return null
        // a word the user has written is never second-guessed
        if (low in userWords) return null

        val own = rank[low]
        if (own != null) {
            // A known word is kept, unless it is short and rare and one close edit
            // away from the top-ranked word of the list.
            if (low.length > WEAK_MAX_LEN || own <= WEAK_MIN_RANK) return null
            val near = rankCandidates(low, false)
            // getValue cannot fail here, because consider() only keeps words present in rank.
            if (near.isNotEmpty() && near[0].cost <= 1.0 && rank.getValue(near[0].word) <= WEAK_TARGET_RANK) {
                return matchCase(typed, near[0].word)
            }
            return null
        }

        // Unknown word: take the clearly best candidate. Words of three letters or
        // fewer need a cheaper edit, a common target and a wider margin, and are
        // never split in two.
        val ranked = rankCandidates(low, autocorrect = true)
        val short = low.length <= 3
        // For short words the 1.1 cap admits a near-key slip, a transposition, a doubled, missing
        // or extra letter, but never a far substitution (1.8).
        val maxCost = if (short) COST_NEIGHBOR + 0.1 else AUTO_MAX_COST
        var best: String? = null
        var bestScore = -Double.MAX_VALUE
        var second = -Double.MAX_VALUE
        fun offer(text: String, sc: Double) {
            // A tie goes to second, giving a margin of zero, so tied candidates are never applied.
            if (sc > bestScore) { second = bestScore; bestScore = sc; best = text }
            else if (sc > second) second = sc
        }
        // Only the four best-scored candidates count. If they fail the cost or rank checks, lower
        // ones are not tried.
        for (c in ranked.take(4)) {
            if (c.cost > maxCost) continue
            if (short && rank.getValue(c.word) > SHORT_MAX_RANK) continue
            offer(c.word, score(c))
        }
        if (!short) splitOptions(low, ::offer)
        val b = best ?: return null
        // When only one candidate was offered, second stays at -Double.MAX_VALUE, so the margin is
        // huge and a lone candidate always passes.
        val margin = bestScore - second
        if (margin < if (short) SHORT_MARGIN else AUTO_MARGIN) return null
        return matchCase(typed, b)
    }

    /** Suggestion strip for the word being typed: the typed text, fixes, then completions. */
    fun suggestions(typed: String, limit: Int = 5): List<Suggestion> {
        val out = ArrayList<Suggestion>()
        if (typed.isEmpty() || !ready()) return out
        val seen = HashSet<String>()
        fun push(text: String, kind: Kind) {
            // Dedup ignores case, so a fix that differs from the typed text only in case is
            // dropped. The typed entry counts toward limit.
            if (out.size < limit && seen.add(text.lowercase())) out.add(Suggestion(text, kind))
        }
        push(typed, Kind.TYPED) // the user's own string always holds a slot
        // Input with non-letters gets only its own entry.
        if (!lettersOnly(typed)) return out
        val low = typed.lowercase()

        fixes[low]?.let { if (low != "i") push(matchCase(typed, it), Kind.FIX) }
        if (!isWord(low) && low.length >= 2) {
            for (c in rankCandidates(low, autocorrect = false).take(2)) {
                push(matchCase(typed, c.word), Kind.FIX)
            }
        }
        // a run-together word ("meowexplain") — offer the words it's made of
        if (!isWord(low)) {
            var top = ""
            var bestSc = -Double.MAX_VALUE
            splitOptions(low) { text, sc -> if (sc > bestSc) { bestSc = sc; top = text } }
            if (top.isNotEmpty()) push(matchCase(typed, top), Kind.FIX)
        }
        for (c in completions(low, limit)) push(matchCase(typed, c), Kind.COMPLETE)
        return out
    }

    /** The `k` most-common words starting with `prefix`, best first. */
    fun completions(prefix: String, k: Int): List<String> {
        if (prefix.isEmpty()) return emptyList()
        val a = sorted
        val r = rank
        // lower bound for the prefix, then take the k best, not the k first:
        // the words ARE ranked, so "desk"/"dead" should outrank "descartes"/"deadlier"
        var lo = 0; var hi = a.size
        // A lower-bound search using String comparison, the same natural order that sort() used in
        // load().
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (a[mid] < prefix) lo = mid + 1 else hi = mid }
        val best = ArrayList<String>()
        val bestRank = ArrayList<Int>()
        var i = lo
        // The scan stops after 4000 entries, so a very short prefix only ranks its first 4000
        // alphabetical matches.
        while (i < a.size && i < lo + 4000) {
            val w = a[i]
            if (!w.startsWith(prefix)) break
            if (w != prefix) {
                val cand = r.getValue(w)
                var j = best.size
                // j stops after entries of equal rank, so ties keep alphabetical order. With k = 0
                // nothing is ever added.
                while (j > 0 && bestRank[j - 1] > cand) j--
                if (j < k) { best.add(j, w); bestRank.add(j, cand); if (best.size > k) { best.removeAt(best.size - 1); bestRank.removeAt(bestRank.size - 1) } }
            }
            i++
        }
        return best
    }

    // ── internals ───────────────────────────────────────────────────────────

    private class Cand(val word: String, val cost: Double)

    /** Higher is better: strongly prefer common words, then more faithful spellings. */
    private fun score(c: Cand): Double {
        val r = rank.getValue(c.word)
        /**
         * Example: rank 0 at cost 0.8 scores -ln(10) - 3.36 ≈ -5.66, while rank 990 at cost 0.4
         * scores -ln(1000) - 1.68 ≈ -8.59. The +10 flattens the top ranks, so rank 0 and rank 5
         * differ by only about 0.4.
         */
        return -ln(r.toDouble() + 10.0) - c.cost * COST_WEIGHT
    }

    // Known words one edit from [word] (two edits when [autocorrect] is set and one
    // found nothing), each with its cheapest cost, best score first.
    private fun rankCandidates(word: String, autocorrect: Boolean): List<Cand> {
        var best = HashMap<String, Double>() // word -> cost
        fun consider(w: String, cost: Double) {
            // Single letters are kept only for "a" and "i".
            if (w.isNotEmpty() && (w.length != 1 || w == "a" || w == "i")) {
                // every returned word is REAL — never invent a misspelling, and keep
                // the cheapest cost for each spelling
                if (!rank.containsKey(w)) return
                val old = best[w]
                if (old == null || cost < old) best[w] = cost
            }
        }
        val first = edits(word)
        for (e in first) consider(e.word, e.cost)
        // second-level mistakes, only when nothing was found, for autocorrect on words
        // of four letters or more; both steps must be cheap
        if (best.isEmpty() && autocorrect && word.length >= WEAK_MAX_LEN) {
            for (e in first) {
                // Each step costs at most 1.1, so far substitutions never chain, and a pair costs
                // at most 2.2. autoCorrect still caps non-short words at 2.0.
                if (e.cost > COST_EXTRA) continue
                for (e2 in edits(e.word)) if (e2.cost <= COST_EXTRA) consider(e2.word, e.cost + e2.cost)
            }
        }
        return best.map { Cand(it.key, it.value) }.sortedByDescending { score(it) }
    }

    private fun edits(w: String): List<Cand> {
        // Room for n deletions, 25n substitutions, up to n-1 transpositions and 26(n+1)
        // insertions, about 52n + 26. For n = 5 that is 290 against a capacity of 330.
        val out = ArrayList<Cand>(w.length * 60 + 30)
        val n = w.length
        for (i in 0 until n) {
            // deletion — removing a doubled letter is the commonest slip of all
            out.add(Cand(w.removeRange(i, i + 1), if (i > 0 && w[i] == w[i - 1]) COST_DOUBLE else COST_EXTRA))
            // substitution — near keys cheap, anything else a real step sideways
            val orig = w[i]; val near = NEIGHBORS[orig] ?: ""
            // Only a–z is generated, so candidates never contain other characters.
            for (c in LETTERS) if (c != orig) out.add(Cand(w.substring(0, i) + c + w.substring(i + 1), if (c in near) COST_NEIGHBOR else COST_FAR_SUB))
            // transposition — hands know "teh" and "waht" on sight
            if (i + 1 < n && w[i] != w[i + 1]) out.add(Cand(w.substring(0, i) + w[i + 1] + w[i] + w.substring(i + 2), COST_TRANSPOSE))
        }
        // insertion
        for (i in 0..n) for (c in LETTERS) {
            // typing a letter twice is the common error; a missing letter costs more
            val dup = (i > 0 && w[i - 1] == c) || (i < n && w[i] == c)
            out.add(Cand(w.substring(0, i) + c + w.substring(i), if (dup) COST_DOUBLE else COST_MISSING))
        }
        return out
    }

    private fun splitOptions(word: String, offer: (String, Double) -> Unit) {
        if (word.length < 4) return
        // Keeps at least one letter on the left and two on the right.
        for (i in 1 until word.length - 1) {
            val left = word.substring(0, i); val lr = rank[left] ?: continue
            // A left half of one or two letters must be in SHORT_WORDS, so only "a" and "i" can
            // stand alone.
            if (lr > SPLIT_MAX_RANK || (left.length <= 2 && left !in SHORT_WORDS)) continue
            val right = word.substring(i)
            if (right.length <= 2 && right !in SHORT_WORDS) continue
            val rr = rank[right]
            val (rightWord, cost) = when {
                rr != null && rr <= SPLIT_MAX_RANK -> right to 1.0
                // the tail may itself be misspelt ("howareyou"); its best fix must
                // still be a common word
                right.length >= 3 -> {
                    val c = rankCandidates(right, autocorrect = false).firstOrNull() ?: continue
                    if (rank.getValue(c.word) > SPLIT_MAX_RANK) continue
                    c.word to 1.0 + c.cost
                }
                else -> continue
            }
            // The halves' log ranks are averaged, then the cost is charged. Example: ranks 0 and
            // 90 with a clean split give -(2.30 + 4.61) / 2 - 4.2 ≈ -7.65.
            val sc = (-(ln(lr.toDouble() + 10.0) + ln(rank.getValue(rightWord).toDouble() + 10.0)) / 2) - cost * COST_WEIGHT
            offer((if (left == "i") "I" else left) + " " + rightWord, sc)
        }
    }

    private fun lettersOnly(s: String) = s.all { it.lowercaseChar() in 'a'..'z' }

    /**
     * typed must be non-empty. Only the first letter's case is copied, so "Teh" becomes "The" and
     * "TEH" would become "The".
     */
    private fun matchCase(typed: String, word: String): String =
        if (word.isEmpty()) word
        else if (typed[0] != typed[0].lowercaseChar()) word[0].uppercaseChar() + word.substring(1)
        else word

    companion object {
        val shared = EnglishCorrector()

        private const val COST_TRANSPOSE = 0.8
        private const val COST_DOUBLE = 0.4
        private const val COST_NEIGHBOR = 1.0
        private const val COST_FAR_SUB = 1.8
        private const val COST_MISSING = 1.1
        private const val COST_SPACE = 1.0
        private const val COST_EXTRA = 1.1
        private const val COST_WEIGHT = 4.2

        // highest rank either half of a split word may have
        private const val SPLIT_MAX_RANK = 5_000
        private const val WEAK_MAX_LEN = 4
        // a known short word ranked beyond this may be corrected to the word at WEAK_TARGET_RANK
        private const val WEAK_MIN_RANK = 10_000
        private const val WEAK_TARGET_RANK = 0

        // highest rank mixedWord() accepts from the list
        private const val MIXED_MAX_RANK = 30_000

        // a fix applied without asking has to be right almost all of the time
        private const val AUTO_MAX_COST = 2.0
        private const val AUTO_MARGIN = 0.8
        // words of three letters or fewer: the fix must rank within SHORT_MAX_RANK
        // and win by SHORT_MARGIN
        private const val SHORT_MAX_RANK = 500
        private const val SHORT_MARGIN = 1.5

        /**
         * Adjacent keys on a QWERTY layout. A missing letter falls back to "", making every
         * substitution far.
         */
        private val NEIGHBORS = mapOf(
            'q' to "wa", 'w' to "qesa", 'e' to "wrsd", 'r' to "etdf", 't' to "ryfg",
            'y' to "tugh", 'u' to "yijh", 'i' to "uokj", 'o' to "iplk", 'p' to "ol",
            'a' to "qwsz", 's' to "awedxz", 'd' to "serfcx", 'f' to "drtgvc",
            'g' to "ftyhbv", 'h' to "gyujnb", 'j' to "huikmn", 'k' to "jiolm",
            'l' to "kop", 'z' to "asx", 'x' to "zsdc", 'c' to "xdfv", 'v' to "cfgb",
            'b' to "vghn", 'n' to "bhjm", 'm' to "njk"
        )
        private const val LETTERS = "abcdefghijklmnopqrstuvwxyz"

        private val SHORT_WORDS = setOf(
            "a", "i", "am", "an", "as", "at", "be", "by", "do", "go", "he", "hi", "if",
            "in", "is", "it", "me", "my", "no", "of", "oh", "ok", "on", "or", "so", "to",
            "up", "us", "we"
        )

        // words mixedWord() never returns
        private val MIXED_BLOCKED = setOf(
            "shit", "fuck", "fucking", "damn", "bitch", "ass", "dick", "sex", "sexy",
            "porn", "nigger", "bastard", "crap", "piss", "cock", "pussy", "slut", "whore"
        )
    }
}
