package com.sellatro.app.ime.panel

/**
 * Hanzi candidate recall for swipe input: each decoded pinyin (or T9 code) contributes its top
 * [PinyinEngine] reads that fully consume it and genuinely read it, deduplicated by text. Every
 * emitted candidate spans the length of the first pinyin/code in the stream.
 */
object SwipeInput {

    /** Per-pinyin take by stream position — 6,3,2,2,1,1,1,1; pinyins beyond the table are ignored. */
    private val PER_PINYIN = intArrayOf(6, 3, 2, 2, 1, 1, 1, 1)

    /**
     * Recall hanzi candidates for a 26-key slide [pinyins]. Empty on an empty stream. Dedup across
     * pinyins; a read must consume the whole pinyin and be a full reading of it.
     */
    fun candidates26(pinyins: List<String>): List<PyCandidate> {
        // Every candidate below spans the length of this first pinyin, even when it came from a
        // later one.
        val full = pinyins.firstOrNull() ?: return emptyList()
        val out = ArrayList<PyCandidate>()
        val seen = HashSet<String>()
        for ((i, py) in pinyins.withIndex()) {
            // Pinyins after the eighth contribute nothing.
            if (i >= PER_PINYIN.size) break
            var taken = 0
            for (c in PinyinEngine.candidates(py)) {
                // Only accepted reads count toward the quota, so rejected reads do not use up a
                // pinyin's share.
                if (taken >= PER_PINYIN[i]) break
                // Emoji triggers and partial reads are skipped. A text already taken from an
                // earlier pinyin is also skipped.
                if (c.consume == py.length && c.emojiTrigger == null && !seen.contains(c.text) &&
                    PinyinEngine.isFullReading(c.text, py, false)
                ) {
                    seen.add(c.text)
                    // Example: for ["zhong", "zong"], reads of "zong" still get span 5.
                    out.add(PyCandidate(c.text, full.length)); taken++
                }
            }
        }
        return out
    }

    /**
     * 9-grid sibling of [candidates26]: for each T9 code, the first 4 full reads among its top 40
     * candidates; results are interleaved by rank (every code's best read first, then the second
     * best, …) and deduplicated by text.
     */
    fun candidatesT9(codes: List<String>): List<PyCandidate> {
        val full = codes.firstOrNull() ?: return emptyList()
        // The filter runs on the top 40 only, so a code may yield fewer than 4 reads.
        val lists = codes.map { code ->
            PinyinEngine.candidatesT9(code).take(40).filter {
                it.consume == code.length && it.emojiTrigger == null &&
                    PinyinEngine.isFullReading(it.text, code, true)
            }.take(4)
        }
        val out = ArrayList<PyCandidate>()
        val seen = HashSet<String>()
        // Round-robin by rank: for codes A and B the order is A1, B1, A2, B2, and so on.
        for (r in 0 until 4) {
            for (l in lists) {
                val c = l.getOrNull(r) ?: continue
                // A duplicate keeps only its earliest position in this rank order.
                if (!seen.add(c.text)) continue
                out.add(PyCandidate(c.text, full.length))
            }
        }
        return out
    }
}
