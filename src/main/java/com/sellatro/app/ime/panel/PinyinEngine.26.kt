package com.sellatro.app.ime.panel

import com.sellatro.app.store.CodeMruRow

object PinyinEngine {
    private var data = PinyinData()
    private val codeSel = HashMap<String, HashMap<String, CodeSel>>()
    private val selectionFreq = HashMap<String, Int>()
    @Volatile private var dictated: Map<String, Int> = emptyMap()
    @Volatile private var userBi: Map<String, Map<String, Int>> = emptyMap()
    @Volatile private var dictatedBi: Map<String, Map<String, Int>> = emptyMap()
    @Volatile private var cloudBi: Map<String, Map<String, Int>> = emptyMap()
    @Volatile private var kbPairs: Map<String, Map<String, Int>> = emptyMap()
    @Volatile private var cloudWordNext: Map<String, Map<String, Int>> = emptyMap()
    private var userPairs: Map<String, Map<String, Int>> = emptyMap()
    private var lastSelTime = 0L
    private var selSeq = 0L
    private const val MRU_DECAY_MS = 14L * 24 * 3600 * 1000   // codeSel 半衰期 14 天：久未用的旧选择随时间 0.5^(Δ/半衰)→0

    fun restoreCodeMru(rows: List<CodeMruRow>) {
        if (rows.isEmpty()) return
        synchronized(codeSel) {
            for (r in rows) {
                val c = codeSel.getOrPut(r.code) { HashMap(2) }.getOrPut(r.word) { CodeSel() }
                // Duplicate rows merge by max, not sum, so restoring twice does not inflate
                // counts.
                if (r.time > c.time) c.time = r.time
                if (r.count > c.count) c.count = r.count
                // 只有纯字母码段才记为自组词
                if (r.code.all { it in 'a'..'z' } && r.composed) c.composed = true
                if (r.time > lastSelTime) lastSelTime = r.time
            }
            // 按时间重新编号，恢复选择的先后顺序
            codeSel.values.flatMap { it.values }.sortedBy { it.time }.forEach {
                selSeq++
                it.seq = selSeq
            }
        }
        // Cached rankings depend on codeSel, so they must be rebuilt after a restore.
        synchronized(cache) { cache.clear() }
    }

    private fun withCodeMru(ranked: List<PyCandidate>, seq: String, limit: Int): List<PyCandidate> {
        val now = System.currentTimeMillis()
        val sels = synchronized(codeSel) {
            codeSel[seq]?.map { (w, r) ->
                val decayed = Math.pow(0.5, maxOf(0L, now - r.time).toDouble() / MRU_DECAY_MS) * r.count
                Triple(w, decayed, r.seq to r.fresh)
            }
        } ?: return ranked
        // Single characters must spell the code exactly; longer words must be no longer than the
        // code and typed in full.
        val hits = sels.filter { (w) ->
            if (w.length == 1) spellsExactly(w, seq)
            else w.length <= seq.length && typesFully(w, seq)
        }
        if (hits.isEmpty()) return ranked
        // 新选择优先；其余按衰减次数（需两倍优势）、选择顺序、词频排序
        val sorted = hits.sortedWith { a, b ->
            val fa = a.third.second
            val fb = b.third.second
            when {
                fa != fb -> if (fa) -1 else 1
                // Weight decides only with at least a twofold lead, e.g. 3.0 vs 1.6 falls through
                // to selection order; the strict > stops two zero weights from both winning.
                !fa && a.second >= b.second * 2 && a.second > b.second -> -1
                !fa && b.second >= a.second * 2 && b.second > a.second -> 1
                // Higher seq, the more recent pick, goes first.
                a.third.first != b.third.first -> b.third.first.compareTo(a.third.first)
                else -> curatedFreq(b.first).compareTo(curatedFreq(a.first))
            }
        }.map { it.first }.toMutableList()
        val prev = learningContextKey()
        if (sorted.size > 1) {
            val urow = if (prev.isEmpty()) null else userPairs[prev]
            // The last pick in this context wins only if still a hit; otherwise the hit with the
            // highest positive user-pair count.
            val byCtx = synchronized(ctxCodeLast) { ctxCodeLast["$prev\u0001$seq"] }
                ?.takeIf { it in sorted }
                ?: urow?.let { r -> sorted.filter { (r[it] ?: 0) > 0 }.maxByOrNull { r[it] ?: 0 } }
            if (byCtx != null && byCtx != sorted[0]) {
                sorted.remove(byCtx)
                sorted.add(0, byCtx)
            }
        }
        val front = sorted[0]
        val out = ArrayList<PyCandidate>(ranked.size + sorted.size)
        out.add(ranked.firstOrNull { it.text == front } ?: PyCandidate(front, seq.length))
        for (it in ranked) {
            if (it.text != front) out.add(it)
        }
        val marked = HashSet<String>(sorted)
        data.personalByDigits[seq]?.let { marked.addAll(it) }
        var atT = 1
        // atT ends one past the run of marked words that follows position 0.
        while (atT < out.size && out[atT].text in marked) atT++
        atT = minOf(atT + 1, out.size)
        var placed = 0
        for (w in sorted.drop(1)) {
            val i = out.indexOfFirst { it.text == w }
            // Words already in the top 7 keep their place.
            if (i in 0 until 7) continue
            // 前两个紧跟已标记区，其余不早于第 7 位
            val slot = if (placed < 2) atT else maxOf(atT, 7)
            // Words are only ever moved up, never pushed down.
            if (i < slot) {
                val c = if (i >= 0) out.removeAt(i) else PyCandidate(w, seq.length)
                out.add(minOf(slot, out.size), c)
                if (placed < 2) atT++
                placed++
            }
        }
        // 前 6 位中最多保留 3 个已标记词，其余下沉到第 7 位之后
        val zone = minOf(out.size, 6)
        var userCnt = 0
        val sink = ArrayList<PyCandidate>()
        val keep = ArrayList<PyCandidate>()
        for (i in 0 until zone) {
            val c = out[i]
            (if (c.text in marked && ++userCnt > 3) sink else keep).add(c)
        }
        if (sink.isEmpty()) {
            return if (out.size > limit) out.subList(0, limit) else out
        }
        val res = ArrayList<PyCandidate>(out.size)
        res.addAll(keep)
        res.addAll(out.subList(zone, out.size))
        // Sunk words go back in order from position 7, or at the end if the list is shorter.
        sink.forEachIndexed { i, c -> res.add(minOf(i + 7, res.size), c) }
        return if (res.size > limit) res.subList(0, limit) else res
    }

    fun forgetLocalLearning() {
        synchronized(ctxCodeLast) { ctxCodeLast.clear() }
        userPairs = emptyMap()
        selectionFreq.clear()
        dictated = emptyMap()
        userBi = emptyMap()
        dictatedBi = emptyMap()
        cloudBi = emptyMap()
        cloudWordNext = emptyMap()
        kbPairs = emptyMap()
        synchronized(codeSel) { codeSel.clear() }
        synchronized(cache) { cache.clear() }
    }

    internal fun clearSelectionsForTest() {
        synchronized(ctxCodeLast) { ctxCodeLast.clear() }
        userPairs = emptyMap()
        selectionFreq.clear()
        dictated = emptyMap()
        userBi = emptyMap()
        dictatedBi = emptyMap()
        cloudBi = emptyMap()
        cloudWordNext = emptyMap()
        kbPairs = emptyMap()
        synchronized(codeSel) { codeSel.clear() }
        synchronized(cache) { cache.clear() }
    }

    internal fun typesFullyForTest(w: String, code: String): Boolean = typesFully(w, code)

    internal fun clearCacheForTest() {
        synchronized(cache) { cache.clear() }
    }

    internal fun clearDpForTest() {
        synchronized(dpCache) { dpCache.clear() }
        clearDpSlots()
    }

    internal fun t9SentenceDecodeForTest(seq: String, prev: String, factory: Boolean = false): List<Pair<String, Double>> =
        t9SentenceDecode(seq, prev, factory)?.states?.map { it.text to it.score } ?: emptyList()

    private class CodeSel(
        var count: Int = 0,
        var time: Long = 0L,
        var seq: Long = 0L,
        var fresh: Boolean = false,
        var composed: Boolean = false
    )

    class CommitLearning(val composedOk: Boolean, val codeMru: List<CodeMruRow>?)
}
