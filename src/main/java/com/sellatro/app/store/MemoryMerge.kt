package com.sellatro.app.store

/**
 * Cross-device sync merge policy.
 *
 * Each `mergeX(local, cloud, …)` is shaped symmetrically:
 *   - keep local-only items as-is (do not drop what this device has but cloud doesn't);
 *   - absorb cloud-only items so other devices' work shows up here;
 *   - on key collision, take the more recent / larger value so the strongest
 *     local-or-cloud signal wins without committing to a full replace.
 *
 * None of these functions touch I/O — they only transform snapshots.
 */
object MemoryMerge {

    /** `learned` rows are keyed by the trimmed `word`. On collision the merge
     *  takes the larger frequency and the binding chosen by [learnedMax]
     *  (so a freshly typed `184` on device B overrides an older binding on
     *  device A). Local rows are always kept; cloud-only rows are added,
     *  highest frequency first, while the result is below [cap]. */
    fun mergeLearned(local: List<LearnedRow>, cloud: List<LearnedRow>, cap: Int): List<LearnedRow> {
        val cloudBy = HashMap<String, LearnedRow>()
        for (r in cloud) {
            val w = r.word.trim(); if (w.isEmpty()) continue
            // learnedMax copies from its first argument, so the already-trimmed word of the stored
            // row carries through every later merge.
            cloudBy[w] = cloudBy[w]?.let { learnedMax(it, r) } ?: r.copy(word = w)
        }
        val out = LinkedHashMap<String, LearnedRow>()
        for (r in local) {
            val w = r.word.trim(); if (w.isEmpty()) continue
            if (out.containsKey(w)) continue
            val c = cloudBy[w]
            // The local copy goes in as the first argument, so when both bindings have the same
            // codeLast the local binding is kept.
            out[w] = if (c == null) r.copy(word = w) else learnedMax(r.copy(word = w), c)
        }
        for (it in cloudBy.values.filter { it.word !in out }.sortedWith(
            compareByDescending<LearnedRow> { it.freq }.thenByDescending { it.last }
        )) if (out.size < cap) out[it.word] = it
        return out.values.toList()
    }

    /** Pick the winner between two copies of the same row. The binding
     *  (code/form) is taken from [b] only when [b] has one and [a] either has
     *  none or an older [LearnedRow.codeLast]; otherwise it stays [a]'s.
     *  freq is always max(); last is always max(). */
    private fun learnedMax(a: LearnedRow, b: LearnedRow): LearnedRow {
        val codeFrom = when {
            !b.hasCode -> a
            // A tie on codeLast keeps a's binding; b wins only with a strictly newer one.
            a.hasCode && b.codeLast <= a.codeLast -> a
            else -> b
        }
        return a.copy(
            freq = maxOf(a.freq, b.freq),
            last = maxOf(a.last, b.last),
            code = codeFrom.code,
            form = codeFrom.form,
            codeCount = codeFrom.codeCount,
            codeLast = codeFrom.codeLast,
        )
    }

    /** `code_mru` rows are keyed by `${code}:${word}`. Cloud-only rows are
     *  merged in but always flagged [CodeMruRow.composed]=false; on collision
     *  the local row takes the larger `time` and `count`. Returns the merged
     *  list (time-sorted, capped to [cap]) plus the number of changed rows,
     *  which the caller uses to decide whether to write to disk. */
    fun mergeCodeMru(local: List<CodeMruRow>, remote: List<CodeMruRow>, cap: Int): Pair<List<CodeMruRow>, Int> {
        val map = LinkedHashMap<String, CodeMruRow>()
        for (it in local) map["${it.code}:${it.word}"] = it
        var changed = 0
        for (r in remote) {
            // Cloud rows are not trusted.
            if (!isDigitCode(r.code) || r.word.isEmpty() || r.count < 1) continue
            val k = "${r.code}:${r.word}"
            val old = map[k]
            if (old == null) {
                // A pulled row is never composed, even if the remote claimed otherwise.
                map[k] = r.copy(composed = false); changed++
            } else {
                val above = r.time > old.time || r.count > old.count
                if (above) {
                    // Only time and count are raised, so the local composed flag and other fields
                    // survive. Example: old (time 10, count 3) with remote (time 8, count 5) gives
                    // (time 10, count 5), counted as one change.
                    map[k] = old.copy(time = maxOf(old.time, r.time), count = maxOf(old.count, r.count))
                    changed++
                }
            }
        }
        val sorted = map.values.sortedByDescending { it.time }
        // The cap drops the oldest rows, local or pulled, composed or not. changed can include rows
        // that this cut removes.
        return sorted.take(cap) to changed
    }

    /**
     * Only ASCII digits, 1 to 24 characters; an empty code is rejected.
     */
    fun isDigitCode(code: String): Boolean =
        code.length in 1..24 && code.all { it in '0'..'9' }

    /**
     * Max-merges [from] into the `Map<prev, Map<next, count>>` table [into].
     * Blank keys and non-positive counts are skipped.
     *
     * Returns the count of actually-changed cells in [into].
     */
    fun mergePairTableMax(into: MutableMap<String, MutableMap<String, Int>>,
                          from: Map<String, Map<String, Int>>): Int {
        var changed = 0
        for ((prev, row) in from) if (prev.isNotEmpty())
            for ((next, v) in row) if (next.isNotEmpty() && v > 0) {
                val dst = into.getOrPut(prev) { HashMap(4) }
                val old = dst[next]
                // Only new or strictly larger cells count as changed; an equal value leaves the
                // count unchanged.
                if (old == null || v > old) { dst[next] = v; changed++ }
            }
        return changed
    }

    /** Collapse the pairs table to its [max] highest-count edges. Returns
     *  the input map if it's already under the cap. */
    fun capPairTable(t: Map<String, Map<String, Int>>, max: Int): Map<String, Map<String, Int>> {
        // At or under the cap the same instance is returned, not a copy.
        if (t.values.sumOf { it.size } <= max) return t
        val out = HashMap<String, MutableMap<String, Int>>()
        val all = t.flatMap { (p, row) -> row.map { (q, v) -> Triple(p, q, v) } }
        // The sort is stable, so edges with equal counts at the cut are kept in flattening order.
        for ((p, q, v) in all.sortedByDescending { it.third }.take(max))
            out.getOrPut(p) { HashMap(4) }[q] = v
        return out
    }

    /** Key of a pair row: trimmed prev and next, tab-separated. */
    private fun mergePairsKey(r: PairRow): String = "${r.prev.trim()}\t${r.next.trim()}"

    /**
     * Merge cross-device next-word pair rows into the local list, capped per
     * prev to keep the represented state bounded.
     *
     *   - (prev, next) that exists on both sides → count = max(local, cloud),
     *     last = max(local, cloud). The merge does not SUM.
     *   - local-only → keep as-is.
     *   - cloud-only → added, highest count first, iff `perPrevCount[prev] < perPrev`
     *     and, for a prev not seen yet, the number of prev keys is below maxPrev.
     *
     * Pairs whose prev/next is blank are dropped.
     */
    fun mergePairs(local: List<PairRow>, cloud: List<PairRow>,
                   perPrev: Int, maxPrev: Int): List<PairRow> {
        val cloudBy = HashMap<String, PairRow>()
        for (r in cloud) if (r.prev.isNotBlank() && r.next.isNotBlank()) {
            val k = mergePairsKey(r)
            cloudBy[k] = cloudBy[k]?.let {
                it.copy(count = maxOf(it.count, r.count), last = maxOf(it.last, r.last))
            } ?: r.copy(prev = r.prev.trim(), next = r.next.trim())
        }
        val out = LinkedHashMap<String, PairRow>()
        val perPrevCount = HashMap<String, Int>()
        for (r in local) {
            if (r.prev.isNotBlank() && r.next.isNotBlank()) {
                val k = mergePairsKey(r)
                if (k in out) continue
                val c = cloudBy[k]
                val row = if (c == null) r.copy(prev = r.prev.trim(), next = r.next.trim())
                else r.copy(
                    prev = r.prev.trim(),
                    next = r.next.trim(),
                    count = maxOf(r.count, c.count),
                    last = maxOf(r.last, c.last),
                )
                out[k] = row
                // Local rows are kept even past perPrev or maxPrev. Their counts still fill the
                // budget, so cloud rows for an already-full prev are skipped.
                perPrevCount[r.prev.trim()] = (perPrevCount[r.prev.trim()] ?: 0) + 1
            }
        }
        for (r in cloudBy.entries.filter { it.key !in out }.map { it.value }.sortedWith(
                compareByDescending<PairRow> { it.count }.thenByDescending { it.last })) {
            // Cloud rows are already trimmed, so r.prev matches the trimmed keys counted from
            // local rows.
            val n = perPrevCount[r.prev] ?: 0
            // Cap both the per-prev successor count and the total prev-key set.
            if (n >= perPrev) continue
            // A count of zero means the prev is not in perPrevCount yet, so adding it grows the
            // prev-key set.
            val isNewPrevKey = n == 0
            if (isNewPrevKey && perPrevCount.size >= maxPrev) continue
            out[mergePairsKey(r)] = r
            perPrevCount[r.prev] = n + 1
        }
        return out.values.toList()
    }

    /**
     * Phrases that were sent in a push, have a tombstone, and did not come
     * back from the server.
     */
    fun rejectedAfterPush(
        sent: Collection<String>,
        returned: Collection<String>,
        tombstones: Map<String, String>,
    ): List<String> = sent.filter { it in tombstones && it !in returned }

    /**
     * Reconcile local phrases with a successful push: drops the phrases
     * reported by [rejectedAfterPush]. Returns the kept list and whether
     * anything was actually dropped.
     */
    fun reconcileAfterPush(
        local: List<String>,
        sentPhrases: Set<String>,
        returnedPhrases: List<String>,
        returnedTombstones: Map<String, String>,
    ): Pair<List<String>, Boolean> {
        val dead = rejectedAfterPush(sentPhrases, returnedPhrases, returnedTombstones).toSet()
        val kept = local.filterNot { it in dead }
        // filterNot only removes, so a size difference means something was dropped.
        return kept to (kept.size != local.size)
    }

    /**
     * Merges phrase rows for the `phrases` sync. Two rules:
     *
     *   1. A local row is dropped when [syncedAt] is set and the row's
     *      tombstone is more recent than [syncedAt].
     *   2. Trimmed, non-empty cloud rows that are neither in the list yet nor
     *      in [pending] are added while the list is below [max].
     *
     * Returns the merged list and whether anything actually changed.
     */
    fun mergePhrases(
        local: List<String>,
        remote: List<String>,
        tombstones: Map<String, String>,
        syncedAt: String,
        pending: Collection<String>,
        max: Int,
    ): Pair<List<String>, Boolean> {
        val next = ArrayList<String>(); var changed = false
        for (p in local) {
            val t = tombstones[p]
            // Timestamps are compared as strings, which matches time order only when both use the
            // same fixed-width format. An empty syncedAt disables tombstone drops.
            if (t != null && syncedAt.isNotEmpty() && t > syncedAt) changed = true
            else next.add(p)
        }
        for (raw in remote) {
            // max only stops cloud additions; local rows already kept are never cut.
            if (next.size >= max) break
            val r = raw.trim()
            if (r.isNotEmpty() && r !in next && r !in pending) { next.add(r); changed = true }
        }
        return next to changed
    }
}
