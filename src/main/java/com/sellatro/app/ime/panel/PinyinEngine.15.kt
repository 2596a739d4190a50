package com.sellatro.app.ime.panel

import java.util.concurrent.ConcurrentHashMap

object PinyinEngine {

    @Volatile private var dpGen = 0
    @Volatile private var fullLoaded = false
    @Volatile private var ngram: T9NgramModel? = null
    internal var data = PinyinData()
    @Volatile private var d14NgOn = true
    @Volatile private var k26NgOn = true

    // 按 slotKey 缓存的 n-gram 句子格：gen / dataId / lastWordIn 任一不符即作废；
    // 新 code 与缓存 code 互为前缀时复用已有的各层。
    private class NgLattice(
        val code: String,
        val lastWordIn: String,
        val gen: Int,
        val dataId: Int,
        val layers: List<ArrayList<T9DpState>>,
    )
    private val ngLattices = ConcurrentHashMap<String, NgLattice>()

    /* 区间 DP：第 j 层收集以 code[0..j) 结尾的状态，边 code[i..j) 的长度不超过 edgeLayer。 */
    private fun ngLayers(slotKey: String, code: String, lastWordIn: String, edgeLayer: Int,
                         sbNgEdges: (String) -> List<Pair<String, Double>>)
    : List<ArrayList<T9DpState>>? {
        val ng = ngram ?: return null
        val n = code.length
        val gen = dpGen
        /**
         * Changes when data is replaced or its word count changes, invalidating cached lattices.
         */
        val dataId = System.identityHashCode(data) * 31 + data.words.size
        val old = ngLattices[slotKey]?.takeIf {
            it.gen == gen && it.dataId == dataId && it.lastWordIn == lastWordIn
        }
        val common = old?.let {
            // Shared-prefix length, e.g. cached "abc" with new "abcde" gives 3, and cached "abcde"
            // with new "abc" gives 3. Any other pair gives -1, which rebuilds from layer 0.
            if (code.startsWith(it.code)) it.code.length
            else if (it.code.startsWith(code)) code.length else -1
        } ?: -1
        val layers = ArrayList<ArrayList<T9DpState>>(n + 1)
        /**
         * Layers 0..common depend only on code[0..common), so the same lists are shared with the
         * cached lattice. Building resumes at common + 1, so reused layers are never mutated.
         */
        if (common >= 0) for (i in 0..common) layers.add(old!!.layers[i])
        else {
            val lw0 = contextWordOf(lastWordIn)
            // Seeds context from the last committed word when the model knows it, else "<s>"; lw2
            // is always "<s>".
            layers.add(arrayListOf(T9DpState(0.0, "", if (lw0.isNotEmpty() && ng.has(lw0)) lw0 else "<s>", "", "<s>")))
        }
        for (j in maxOf(common, 0) + 1..n) {
            val cell = ArrayList<T9DpState>(16)
            for (i in maxOf(0, j - edgeLayer) until j) {
                val prevArr = layers[i]
                // An empty layer means no segmentation reaches position i.
                if (prevArr.isEmpty()) continue
                val sub = code.substring(i, j)
                for ((word, eScore) in sbNgEdges(sub)) {
                    for (p in prevArr) {
                        // Trigram over the state's two previous words. The pushed state shifts the
                        // context so that word becomes lastWord and p.lastWord becomes lw2.
                        val lp = ng.logProb(p.lw2, p.lastWord, word) * 1.0
                        pushNgPool(cell, p.score + lp + eScore, p.text + word, word, p.lastWord)
                    }
                }
            }
            layers.add(cell)
        }
        /* 仅在 dpGen 未变且新 code 不短于缓存 code 时写回缓存。 */
        if (gen == dpGen && (old == null || code.length >= old.code.length))
            ngLattices[slotKey] = NgLattice(code, lastWordIn, gen, dataId, layers)
        return layers
    }

    /* 按 (lastWord, lw2) 合并：命中则保留高分；否则池未满（16）追加，满则替换池内最差者。 */
    private fun pushNgPool(cell: ArrayList<T9DpState>, cost: Double, text: String, lw: String, lw2: String) {
        var minI = 0
        for (i in 0 until cell.size) {
            val s = cell[i]
            // States with the same last two words score future edges identically, so only the
            // best-scoring one is kept.
            if (s.lastWord == lw && s.lw2 == lw2) {
                if (cost > s.score) { s.score = cost; s.text = text }
                return
            }
            if (cell[i].score < cell[minI].score) minI = i
        }
        if (cell.size < 16) cell.add(T9DpState(cost, text, lw, "", lw2))
        else if (cost > cell[minI].score) cell[minI] = T9DpState(cost, text, lw, "", lw2)
    }

    /* 末层状态加句末概率，同一文本取最高分。 */
    private fun ngFinals(layers: List<ArrayList<T9DpState>>, n: Int, limit: Int): List<T9SentenceAlt> {
        val ng = ngram ?: return emptyList()
        val best = HashMap<String, Double>()
        for (f in layers[n]) {
            val cost = f.score + ng.logProb(f.lw2, f.lastWord, "</s>") * 1.0
            val cur = best[f.text]
            if (cur == null || cost > cur) best[f.text] = cost
        }
        /* 长度 < 3 的文本不作为句子输出；按分降序，同分按文本。 */
        return best.entries.filter { it.key.length >= 3 }
            .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
            .take(limit)
            .map { T9SentenceAlt(it.key, it.value) }
    }

    /* 双拼 14 键的边：2–5 字的已知词（至多 12 个），以及各音节前 15 个候选字中分数最高的 12 个单字。 */
    internal fun d14NgEdges(sub: String): List<Pair<String, Double>> {
        val out = ArrayList<Pair<String, Double>>()
        if (sub.length >= 2) {
            dual14Exact(sub).asSequence().map { it.first }
                .filter { it.length in 2..5 && (wordFreqOf(it) > 0 || it in data.uni) }
                .take(12).forEach { out.add(it to (logEffProb(it) + it.length * 1.0) * 0.4 - 1.0) }
        }
        if (sub.length <= 6) {
            val charMap = LinkedHashMap<String, Double>()
            for (syl in dual14Syllables(sub)) {
                val pref = preferredCharForSyllable(syl)
                for (ch in data.chars[syl]?.take(15) ?: continue) {
                    val s = ch.toString()
                    val sc = (logUniProb(s) - rareReadingPenalty(s, syl) +
                        (if (s == pref) 2.0 else 0.0)) * 0.4 - 1.0
                    // A character reachable from several syllables keeps its best score.
                    if (sc > (charMap[s] ?: Double.NEGATIVE_INFINITY)) charMap[s] = sc
                }
            }
            charMap.entries.sortedByDescending { it.value }.take(12).forEach { out.add(it.key to it.value) }
        }
        return out
    }

    /* 全键盘的边：拼音串对应的前 12 个词（至少 2 字），以及整串为音节时的前 15 个候选字。 */
    internal fun k26NgEdges(sub: String): List<Pair<String, Double>> {
        val out = ArrayList<Pair<String, Double>>()
        if (sub.length >= 2) data.words[sub]?.take(12)?.forEach {
            if (it.length >= 2) out.add(it to (logEffProb(it) + it.length * 1.0) * 0.4 - 1.0)
        }
        if (sub.length <= 6 && sub in data.syllables) {
            val pref = preferredCharForSyllable(sub)
            data.chars[sub]?.take(15)?.forEach { ch ->
                val s = ch.toString()
                out.add(s to (logUniProb(s) - rareReadingPenalty(s, sub) + (if (s == pref) 2.0 else 0.0)) * 0.4 - 1.0)
            }
        }
        return out
    }

    internal fun dual14SentenceNgram(code: String, limit: Int): List<T9SentenceAlt> {
        val n = code.length
        // Accepts codes of 8..64 keys only.
        if (!d14NgOn || !fullLoaded || n < 8 || n > 64 || limit <= 0) return emptyList()
        val layers = ngLayers("d14", code, ngPrev(), 14, ::d14NgEdges) ?: return emptyList()
        return ngFinals(layers, n, limit)
    }

    internal fun k26SentenceNgram(full: String, limit: Int): List<T9SentenceAlt> {
        val n = full.length
        // Accepts strings of 6..64 letters only.
        if (!k26NgOn || !fullLoaded || n < 6 || n > 64 || limit <= 0) return emptyList()
        val layers = ngLayers("k26", full, ngPrev(), 24, ::k26NgEdges) ?: return emptyList()
        return ngFinals(layers, n, limit)
    }

    internal fun sentNgramFromScratchForTest(k26: Boolean, code: String, limit: Int): List<T9SentenceAlt> {
        // Dropping the cache forces a rebuild from layer 0.
        ngLattices.remove(if (k26) "k26" else "d14")
        return if (k26) k26SentenceNgram(code, limit) else dual14SentenceNgram(code, limit)
    }

    /* 只有纯汉字、且不来自短语/云/英文/纠错/联想等特殊来源的候选才可进入句池。 */
    private fun poolText(c: PyCandidate): Boolean =
        c.text.isNotEmpty() && c.text.all { it >= '\u4e00' && it < '\ua000' } &&
            !c.phrase && !c.cloud && !c.en && !c.corrected && !c.assoc &&
            !c.numUpper && c.emojiTrigger == null && c.smartInsert == null

    @Volatile internal var d14PoolDpW = 0.05
    @Volatile internal var k26PoolDpW = 0.25
    @Volatile internal var sentPoolPos = 0.5
    @Volatile internal var sentPoolUnion = 4

    /* 合并 n-best 句子、候选列表中前 5 个可入池的整句候选和 n-gram 句子。
       src 为来源位：1=n-best，2=候选列表，4=n-gram。不足 2 条时返回 null。 */
    private fun sentPool(len: Int, list: List<PyCandidate>, nb: List<T9SentenceAlt>, ng: List<T9SentenceAlt>,
                         extraOk: (PyCandidate) -> Boolean): SentPool? {
        val texts = ArrayList<String>()
        val dp = ArrayList<Double>()
        val pos = ArrayList<Double>()
        val src = ArrayList<Int>()
        // Entries not from n-best get the lowest n-best score, or 0.0 when nb is empty.
        val lo = nb.minOfOrNull { it.score } ?: 0.0
        // 不可入池的候选文本不得作为句子出现
        val blocked = list.filter { !(poolText(it) && extraOk(it)) }.mapTo(HashSet()) { it.text }
        for (x in nb) {
            if (x.text !in texts && x.text !in blocked) {
                texts.add(x.text)
                dp.add(x.score)
                pos.add(0.0)
                src.add(1)
            }
        }
        var k = 0
        for (c in list) {
            if (k >= 5) break
            // Only candidates consuming the whole input count, and k advances only for accepted
            // ones.
            if (c.consume >= len && poolText(c) && extraOk(c)) {
                val at = texts.indexOf(c.text)
                if (at >= 0) {
                    // n-best entries start at position 0, so the list rank is added to it.
                    pos[at] = pos[at] + k
                    src[at] = src[at] or 2
                } else {
                    texts.add(c.text)
                    dp.add(lo)
                    pos.add(k.toDouble())
                    src.add(2)
                }
                k++
            }
        }
        ng.forEachIndexed { i, x ->
            if (x.text !in blocked) {
                val at = texts.indexOf(x.text)
                if (at >= 0) {
                    // A match only marks the source and leaves dp and pos unchanged.
                    src[at] = src[at] or 4
                } else {
                    texts.add(x.text)
                    dp.add(lo)
                    pos.add(i.toDouble())
                    src.add(4)
                }
            }
        }
        return if (texts.size < 2) null
        else SentPool(texts, dp.toDoubleArray(), pos.toDoubleArray(), src.toIntArray())
    }

}
