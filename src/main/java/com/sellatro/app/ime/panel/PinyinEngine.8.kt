package com.sellatro.app.ime.panel

import com.sellatro.app.learn.RankContract
import com.sellatro.app.learn.RankEvidence
import com.sellatro.app.learn.RankFeatures

object PinyinEngine {

    internal var data: PinyinData = PinyinData()

    private val selectionFreq = HashMap<String, Int>() // text -> selection count

    @Volatile private var rankEvidence = RankEvidence.EMPTY
    @Volatile private var inputSession = InputSession.UNKNOWN
    @Volatile private var lastBaselines: List<Pair<String, Double>> = emptyList()

    /** Focus token and capture time of the current context word. */
    private var contextWordFocus = ""
    private var contextWordAtMs = 0L

    @Volatile private var lastSnapshot: RankSnapshot? = null

    @Volatile private var lastShadow: ShadowRanking? = null

    /** A preference pair: features of the selected candidate against those of one shown before it. */
    class PreferenceSample(
        val layout: RankContract.Layout,
        val positive: DoubleArray,
        val negative: DoubleArray,
    )

    private class RankSnapshot(
        val key: String,
        val layout: RankContract.Layout,
        val features: Map<String, DoubleArray>,
        val shown: List<String>,
    )

    /** Pairs [selected] against up to [limit] candidates shown above it in the last snapshot for the same input key. */
    fun preferenceSamples(selected: String, buffer: String, t9: Boolean, limit: Int): List<PreferenceSample> {
        val snapshot = lastSnapshot ?: return emptyList()
        /**
         * Features only apply while the buffer normalizes to the key they were captured for.
         */
        if (snapshot.key != normalizeInputKey(buffer, t9)) return emptyList()
        val selectedIndex = snapshot.shown.indexOf(selected)
        /**
         * A selection that was not shown (-1) or was already on top (0) yields no pairs.
         */
        if (selectedIndex <= 0) return emptyList()
        val positive = snapshot.features[selected] ?: return emptyList()
        /**
         * Nearest candidates above the selection come first. With shown [a, b, c, d], d selected
         * and limit 2, the negatives are c then b.
         */
        return snapshot.shown.subList(0, selectedIndex).reversed().take(limit).mapNotNull { negative ->
            snapshot.features[negative]?.let { PreferenceSample(snapshot.layout, positive, it) }
        }
    }

    /**
     * In T9 mode only digits 2 to 9 are kept, so "2'3" becomes "23".
     */
    fun normalizeInputKey(buffer: String, t9: Boolean): String = if (t9) buffer.filter { it in '2'..'9' }
    else buffer.lowercase()

    /** Last recorded baselines, for calibration. */
    internal fun lastBaselinesForCalibration(): List<Pair<String, Double>> = lastBaselines

    /** Realigns the snapshot's and the shadow ranking's shown lists with [shown] for the same input key. */
    private fun resyncSnapshotShown(inputKey: String, shown: List<PyCandidate>) {
        val snapshot = lastSnapshot ?: return
        if (snapshot.key != inputKey) return
        lastSnapshot = RankSnapshot(
            snapshot.key,
            snapshot.layout,
            snapshot.features,
            shown.take(snapshot.shown.size).map(PyCandidate::text),
        )
        val shadow = lastShadow ?: return
        if (shadow.inputKey != inputKey) return
        val nextShown = shown.take(shadow.shown.size).map(PyCandidate::text)
        val old = shadow.shown.toHashSet()
        // Surviving texts keep their previous model order. Each new text is then inserted at its
        // display index, clamped to the end of the list.
        val model = shadow.modelOrder.filter(nextShown::contains).toMutableList()
        nextShown.forEachIndexed { index, text -> if (text !in old) model.add(index.coerceAtMost(model.size), text) }
        lastShadow = ShadowRanking(inputKey, nextShown, model.take(nextShown.size))
    }

    /** Test hook: clears snapshot, shadow ranking and baselines. */
    internal fun clearSnapshotForTest() { lastSnapshot = null; lastShadow = null; lastBaselines = emptyList() }

    /** Builds the ranking evidence for one pool item and extracts its features. */
    private fun rankFeatures(item: PoolItem, baseline: Double, fullLen: Int, now: Long, ordinal: Int,
        inputKey: String, layout: RankContract.Layout, sessionId: String): RankFeatures.Result {
        val evidence = rankEvidence
        val text = item.text
        // Clamped into 0..fullLen, so a negative or oversized consume cannot index past the key.
        val consume = minOf(maxOf(item.consume, 0), fullLen)
        val bound = RankFeatures.Evidence(
            text, inputKey, sessionId, now,
            1000L + now, parseTokensOf(inputKey, consume, layout),
            publicWordCount(text),
            evidence.personalCountOf(text) ?: selectionFreq[text]?.takeIf { it > 0 }?.toLong(),
            evidence.negativeCountOf(text), evidence.ageDaysOf(text, now),
            evidence.inDictionary(text), evidence.inPhrases(text),
            evidence.inVoice(text), evidence.inPasted(text),
            contextSnapshotOf(text, now),
        )
        val contextProof = bound.context?.let { RankFeatures.ContextProof(it.applicationId, it.editorId, it.revision) }
        // The partial flag is true when the item covers less than the whole key, and null rather
        // than false otherwise.
        return RankFeatures.extract(RankFeatures.Candidate(text, consume, baseline, null, if (item.consume < fullLen) true else null),
            RankFeatures.Options(inputKey, layout, ordinal, now, sessionId, inputSession.sensitive, bound, contextProof))
    }

    /** Context support for [text], only while the captured context word belongs to the current focus
     * and is at most 2 s old. */
    private fun contextSnapshotOf(text: String, now: Long): RankFeatures.ContextSnapshot? {
        val focus = inputSession.focusToken
        // Context is only used for the same focus and within 2 s of capture. The snapshot's
        // validity window ends at the same 2 s mark.
        if (focus.isEmpty() || focus != contextWordFocus || now - contextWordAtMs > 2_000L) return null
        val strength = contextStrengthOf(text) ?: return null
        val applicationId = focus.substringBefore(':')
        val editorId = focus.substringAfter(':', missingDelimiterValue = "")
        // The focus must have the form "app:editor" with both parts non-empty. Otherwise no
        // context is given.
        if (applicationId.isEmpty() || editorId.isEmpty()) return null
        return RankFeatures.ContextSnapshot(applicationId, editorId, inputSession.revision,
            contextWordAtMs, contextWordAtMs + 2_000L, strength)
    }

    /** Syllable tokens covering the first [consume] characters of a full-layout key, or null when
     * segmentation does not end exactly there. */
    private fun parseTokensOf(inputKey: String, consume: Int, layout: RankContract.Layout): List<RankFeatures.ParseToken>? {
        if (layout != RankContract.Layout.FULL || consume <= 0) return null
        val tokens = ArrayList<RankFeatures.ParseToken>(8)
        var offset = 0
        for (syllable in segment(inputKey)) {
            if (syllable.isEmpty()) return null
            val end = offset + syllable.length
            // A syllable that crosses the consumed boundary means the item does not align with
            // segmentation.
            if (end > consume) return null
            // A one-character piece outside the syllable set marks an unmatched character.
            tokens += RankFeatures.ParseToken(offset, end, syllable.length == 1 && syllable !in data.syllables)
            offset = end
            if (offset == consume) return tokens
        }
        return null
    }

    /**
     * Splits [buffer] into pinyin syllables of up to 6 characters, preferring the fewest characters
     * left unmatched and then the fewest pieces; unmatched characters become single-character pieces.
     */
    fun segment(buffer: String): List<String> {
        val n = buffer.length
        if (n == 0) return emptyList()
        val cost = LongArray(n + 1)
        val next = IntArray(n + 1)
        for (i in n - 1 downTo 0) {
            next[i] = i + 1
            // Each unmatched character costs 1001 and each syllable costs 1, so one unmatched
            // character outweighs up to 1000 extra pieces. For example, a matched "xi" plus "an"
            // costs 2, while leaving two characters unmatched costs 2002.
            cost[i] = cost[i + 1] + 1000L + 1L
            // Longer syllables are tried first, so they win ties.
            for (j in minOf(n, i + 6) downTo i + 1) {
                if (buffer.substring(i, j) in data.syllables) {
                    val c = cost[j] + 1L
                    // The strict comparison keeps the first, longest piece found when costs tie.
                    if (c < cost[i]) {
                        cost[i] = c
                        next[i] = j
                    }
                }
            }
        }
        val out = ArrayList<String>()
        var i = 0
        while (i < n) {
            out.add(buffer.substring(i, next[i]))
            i = next[i]
        }
        return out
    }

    fun displaySpelling(py: String): String {
        val segs = segment(py)
        return if (segs.isEmpty()) py else segs.joinToString("'")
    }

    fun candidates(buffer: String, limit: Int = 120): List<PyCandidate> {
        var result = candidates(buffer, limit, false)
        if (buffer.isNotEmpty()) {
            val k = buffer.lowercase()
            // Post-processing runs only for a non-empty buffer, on its lowercase form.
            // withResidential runs first and withCtxPick26 last.
            result = withCtxPick26(withComposed26(withResidential(result, k, false), k), k)
        }
        return result
    }

}
