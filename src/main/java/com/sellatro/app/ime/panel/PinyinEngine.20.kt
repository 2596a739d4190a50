package com.sellatro.app.ime.panel

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Chinese pinyin / T9 input engine.
 */
object PinyinEngine {

    internal var data = PinyinData()

    // Optional word n-gram model for long T9 runs; null when not loaded.
    @Volatile private var ngram: T9NgramModel? = null
    @Volatile private var t9NgramOn = true

    // ── T9 sentence DP ───────────────────────────────────────
    // DP over (dictionary word | single char per syllable) on the unsplit
    // digit run. Results and slots are only stored when dpGen is unchanged
    // since the decode started.
    @Volatile private var dpGen = 0
    // Prefix-extension slots, one per model variant: when a call extends the
    // previous sequence, its DP layers are reused instead of rebuilt.
    private val dpSlots = ConcurrentHashMap<String, T9DpSlot>()

    /** Decodes a T9 digit run into the best sentence, given the text typed
     *  before it. With [noNg] a long run is decoded without the n-gram model. */
    private fun t9SentenceDecode(seq: String, prev: String = "", noNg: Boolean = false): T9DpResult? {
        val n = seq.length
        // Runs longer than 64 digits are not decoded at all; the caller gets null.
        if (n > 64) return null
        val long = n >= 9
        val ng = if (long && !noNg && t9NgramOn) ngram else null
        val factoryLong = long && noNg
        // Separate cache suffixes keep a long run decoded without the model ("|o") or with noNg
        // ("|f") from being served in place of the n-gram result for the same digits.
        val ngKey = if (factoryLong) "|f" else if (long && ng == null) "|o" else ""
        val key = (if (prev.isEmpty()) seq else "$seq|$prev") + ngKey
        synchronized(dpCache) { dpCache[key] }?.let { return it }
        // Captured before decoding; if dpGen changes meanwhile, neither the slot nor the cached
        // result is stored.
        val gen = dpGen
        val beta = if (long) 1.5 else 2.0
        val edge = if (long) 7.0 else 3.0
        val k = if (n >= 9) 16 else 4
        // The last two chars of prev (e.g. "abc" gives "bc") start every state's text and are
        // stripped again from all candidates below.
        val seed = if (prev.length > 2) prev.substring(prev.length - 2) else prev
        val slotKey = if (factoryLong) "f" else "n"
        // A slot is reused only if it is a strict prefix of at least 4 digits, decoded with the
        // same long flag, n-gram use and prev, so its layers score edges the same way.
        val slot = dpSlots[slotKey]?.let { sl ->
            if (sl.seq.length in 4 until n && seq.startsWith(sl.seq) && sl.long == long &&
                sl.ng == (ng != null) && sl.prev == prev) sl else null
        }
        val start = slot?.seq?.length ?: 0
        // Layers 0..start come from the slot; only layers past start are new.
        val layers = if (slot != null) Array(n + 1) { i ->
            if (i <= start) slot.states[i] else ArrayList<T9DpState>(k) }
        else Array(n + 1) { ArrayList<T9DpState>(k) }.also { it[0].add(if (ng != null)
            T9DpState(0.0, seed,
                if (prev.isNotEmpty() && ng.has(prev)) prev else "<s>", "", "<s>")
        else T9DpState(0.0, seed, dpContextWord(prev), "")) }
        val maxChar = 6
        val maxLen = 12
        // Re-expand a window before the reused prefix, so edges crossing the
        // old end of the sequence are rebuilt.
        val from = if (start > 0) maxOf(0, start - 11) else 0
        for (i in from until n) {
            if (layers[i].isEmpty()) continue
            // Collect this position's word + per-syllable edges once, shared
            // by every parent state.
            val wordE = ArrayList<Pair<Int, List<String>>>()
            // Words cover at least 2 digits; edges ending at or before start already exist in the
            // reused layers.
            for (j in maxOf(i + 2, start + 1)..minOf(n, i + maxLen)) {
                val ws = t9DpWords(seq.substring(i, j)); if (ws.isNotEmpty()) wordE.add(j to ws) }
            // rare-reading penalties, parallel to charE (n-gram model only)
            val charE = ArrayList<Triple<Int, String, Double>>()
            val charR = ArrayList<Double>()
            for (l in 1..minOf(maxChar, n - i)) {
                // Same rule for single chars: an edge that ends inside the reused prefix is not
                // re-pushed.
                if (i + l <= start) continue
                val syls = data.sylByDigits[seq.substring(i, i + l)] ?: continue
                for (syl in syls) {
                    val head = preferredCharForSyllable(syl)
                    charE.addAll(data.chars[syl]?.take(if (ng != null) 15 else 6)?.map {
                        val ch = it.toString(); Triple(l, ch, if (ch == head) 2.0 else 0.0) } ?: continue)
                    // With the model on, charE and charR both take the first 15 chars of each
                    // syllable, so charR[idx] matches charE[idx].
                    if (ng != null) charR.addAll(data.chars[syl]?.take(15)?.map {
                        rareReadingPenalty(it.toString(), syl) } ?: continue)
                }
            }
            for (st in layers[i]) {
                if (ng != null) {
                    for ((q, ws) in wordE) for (w in ws) {
                        val sc = st.score + ng.logProb(st.lw2, st.lastWord, w) * 1.0 +
                            (logEffProb(w) + w.length * 1.0) * 0.4 - 1.0
                        pushDpNg(layers[q], sc, st, w, q - i, k)
                    }
                    for ((idx, trip) in charE.withIndex()) {
                        val (l, ch, pick) = trip
                        val sc = st.score + ng.logProb(st.lw2, st.lastWord, ch) * 1.0 +
                            (logUniProb(ch) - charR[idx] + pick) * 0.4 - 1.0
                        pushDpNg(layers[i + l], sc, st, ch, l, k)
                    }
                    continue
                }
                // scoring without the n-gram model
                val lastChar = st.text.lastOrNull()?.toString() ?: ""
                val lastChar2 = if (st.text.length >= 2) st.text[st.text.length - 2].toString() else ""
                val rank = if (st.lastWord.isEmpty()) null else ctxRank(st.lastWord)
                val wbRow = if (st.lastWord.isEmpty()) -1 else (data.wbIds[st.lastWord] ?: -1)
                for ((q, ws) in wordE) for (w in ws) {
                    val sc = st.score + logEffProb(w) + dpFluency(w, lastChar, lastChar2) * beta + w.length * 1.0 -
                        edge + ctxWordBonus(rank, w) + wordBiScore(wbRow, w) * 1.6
                    pushDp(layers[q], sc, st, w, q - i, k)
                }
                for ((l, ch, pick) in charE) {
                    val sc = st.score + logUniProb(ch) + dpFluency(ch, lastChar, lastChar2) * beta +
                        pick - edge + ctxWordBonus(rank, ch) + wordBiScore(wbRow, ch) * 1.6
                    pushDp(layers[i + l], sc, st, ch, l, k)
                }
            }
        }
        // Stored before the end-of-sentence score is added, so reused layers hold only edge
        // scores.
        if (gen == dpGen) dpSlots[slotKey] = T9DpSlot(seq, prev, long, ng != null, layers)
        // n-gram model: add the end-of-sentence score and keep the best
        // state per text.
        var finals: List<T9DpState> = layers[n].toList()
        if (ng != null) {
            val byText = HashMap<String, T9DpState>()
            for (s in finals) {
                val sc = s.score + ng.logProb(s.lw2, s.lastWord, "</s>") * 1.0
                // True when the text has no entry yet or this score beats it.
                if (byText[s.text]?.let { sc > it.score } != false)
                    byText[s.text] = T9DpState(sc, s.text, s.lastWord, s.cuts, s.lw2)
            }
            finals = byText.values.toList()
        }
        val ranked = finals.sortedByDescending { it.score }
        val best = ranked.firstOrNull() ?: return null
        val text = best.text.substring(seed.length)
        // A result that adds nothing beyond the seed is treated as no result.
        if (text.isEmpty()) return null
        // the 16 best, with the context seed stripped
        val cands = ranked.take(16).map { T9DpState(it.score, it.text.substring(seed.length), it.lastWord, it.cuts, it.lw2) }
        val res = T9DpResult(seq, cands[0].text, dpSpelling(seq, cands[0]),
            cands.drop(1).map { it.text }, cands.map { it.score }, cands)
        if (gen == dpGen) synchronized(dpCache) { dpCache[key] = res }
        return res
    }

    /** T9-ngram sibling of pushDp: one state per (lastWord, lw2) in a layer;
     *  a better score overwrites that state, otherwise the layer keeps the
     *  k best. */
    private fun pushDpNg(layer: MutableList<T9DpState>, score: Double, from: T9DpState,
                         seg: String, codeLen: Int, k: Int) {
        val lw2 = from.lastWord
        // States are merged by (lastWord, lw2); the first match is updated in place or left alone,
        // and nothing is added.
        for (s in layer) if (s.lastWord == seg && s.lw2 == lw2) {
            if (score > s.score) {
                s.score = score
                s.text = from.text + seg
                // cuts grows by two chars per segment: its char count, then its digit count;
                // dpSpelling reads them in those pairs.
                s.cuts = from.cuts + seg.length.toChar() + codeLen.toChar()
            }
            return
        }
        if (layer.size < k) { layer.add(T9DpState(score, from.text + seg, seg,
            from.cuts + seg.length.toChar() + codeLen.toChar(), lw2)); return }
        // When the layer is full, the lowest-scoring state is replaced only by a higher score.
        var mi = 0; for (i in 1 until layer.size) if (layer[i].score < layer[mi].score) mi = i
        if (score > layer[mi].score) layer[mi] = T9DpState(score, from.text + seg, seg,
            from.cuts + seg.length.toChar() + codeLen.toChar(), lw2)
    }

    // Per character, the share of each of its readings.
    @Volatile private var readingShare: Map<String, Map<String, Double>> = emptyMap()

    // Penalty ln(0.1/share)*2 for a reading whose share is below 0.1.
    private fun rareReadingPenalty(ch: String, syl: String): Double {
        val s = readingShare[ch]?.get(syl) ?: return 0.0
        // Share 0.01 gives ln(10)*2, about 4.6; shares below 0.001 are floored, capping the
        // penalty at ln(100)*2, about 9.2.
        return if (s >= 0.1) 0.0 else Math.log(0.1 / maxOf(s, 0.001)) * 2.0
    }

    /** Pinyin spelling of a decoded state: the readings of each cut, joined
     *  by apostrophes; null when a cut has no reading. */
    private fun dpSpelling(seq: String, st: T9DpState): String? {
        val parts = ArrayList<String>()
        var so = 0; var sc = 0; var i = 0
        while (i < st.cuts.length - 1) {
            val tl = st.cuts[i].code; val cl = st.cuts[i + 1].code
            (readingsFor(st.text.substring(sc, sc + tl), seq.substring(so, so + cl))
                ?: return null).let(parts::addAll)
            sc += tl; so += cl; i += 2
        }
        return parts.joinToString("'")
    }

    private fun dpFluency(seg: String, prev: String, prev2: String): Double {
        val base = segmentLmScore(seg, prev, prev2)
        // sentence-final particles at the very start are penalized
        if (prev.isEmpty() && seg[0] in "\u5417\u5462\u5427\u561b\u54af\u55bd\u5566") return base - 2.0
        return base
    }

    internal fun logUniProb(w: String): Double {
        val f = freqOf(w)
        // Unseen words score 8 below a word seen once.
        return if (f <= 0) Math.log(1.0 / data.freqTotal) - 8 else Math.log(f / data.freqTotal)
    }

    // Like logUniProb, but with the larger of dictionary and hot-word frequency.
    private fun logEffProb(w: String): Double {
        val f = maxOf(freqOf(w), data.hotFreq[w] ?: 0)
        return if (f <= 0) Math.log(1.0 / data.freqTotal) - 8 else Math.log(f / data.freqTotal)
    }

    private fun ctxWordBonus(rank: Map<String, Int>?, w: String): Double {
        if (rank == null) return 0.0
        val r = rank[w] ?: return 0.0
        // Rank 0 of 4 gives 8.0, rank 2 of 4 gives 4.0; words not ranked get 0.
        return (1.0 - r.toDouble() / rank.size) * 8.0
    }

    private fun parseReadingShare(text: String): Map<String, Map<String, Double>> {
        // Text without an "s" object yields no reading shares, so no penalties apply.
        val root = JSONObject(text).optJSONObject("s") ?: return emptyMap()
        return root.keys().asSequence().associate { ch ->
            val j = root.getJSONObject(ch)
            ch to j.keys().asSequence().associateWith { j.getDouble(it) }
        }
    }
}
