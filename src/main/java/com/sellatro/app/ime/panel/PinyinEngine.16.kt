package com.sellatro.app.ime.panel

import android.util.Log

object PinyinEngine {
    @Volatile private var d14SentLmOff = false
    @Volatile private var fullLoaded = false
    @Volatile private var k26SentPoolOff = false
    @Volatile private var lastLmStat: LmRerankStat? = null
    @Volatile private var lmSource: T9LmSource? = null
    @Volatile private var sentPoolCapture: ((String, String, List<String>, DoubleArray, DoubleArray, IntArray, DoubleArray) -> Unit)? = null
    @Volatile private var t9Gbdt: T9RankModel? = null
    @Volatile private var t9GbdtLm: T9RankModel? = null
    @Volatile private var t9GbdtOff = false
    @Volatile private var t9LmCapture: ((String, String, List<String>, List<Int>, List<DoubleArray>) -> Unit)? = null
    @Volatile private var t9LmOff = false
    @Volatile private var t9RankCapture: ((String, List<PyCandidate>, List<DoubleArray>) -> Unit)? = null
    private val NUMERAL_CONTEXT = Regex("^第?[0-9零〇一二两三四五六七八九十百千万亿几半]+$")
    var data = PinyinData()
    private var contextWord = ""
    @Volatile private var d14PoolDpW = 0.05
    @Volatile private var sentPoolPos = 0.5
    @Volatile private var sentPoolUnion = 4
    @Volatile internal var t9LmMargin = 0.7
    @Volatile private var brandWords: Set<String> = emptySet()

    class LmRerankStat(
        val digits: Int,
        val missing: Int,
        val waitMs: Double,
        val ok: Boolean
    )

    private fun sentPoolPick(
        key: String,
        len: Int,
        ctx: String,
        src: T9LmSource,
        list: List<PyCandidate>,
        pool: SentPool,
        w: Double
    ): List<PyCandidate> {
        val l = DoubleArray(pool.texts.size)
        val size = pool.texts.size
        for (i in 0 until size) {
            // Any pool text without a cached LM score leaves the list as it was rather than
            // ranking on partial scores.
            val l1 = src.getL(ctx, pool.texts[i]) ?: return list
            l[i] = l1
        }
        val sentPoolCapture = sentPoolCapture
        sentPoolCapture?.invoke(key, ctx, pool.texts, pool.dp, pool.pos, pool.src, l)
        val prior = pool.prior(w, sentPoolPos)
        var bi = 0
        val length = l.size
        for (i in 1 until length) {
            // Strict ">" keeps the earliest pool entry on ties, so a tie never moves the choice
            // off index 0.
            if (l[i] + prior[i] > l[bi] + prior[bi]) {
                bi = i
            }
        }
        val best = pool.texts[bi]
        if (best == list[0].text) {
            return list
        }
        val i = list.indexOfFirst { it.text == best }
        val out = ArrayList<PyCandidate>(list.size + 1)
        // A winner that is not already in the list is added as a new candidate covering len code
        // characters, so the result can be one longer than the input.
        out.add(if (i >= 0) list[i] else PyCandidate(best, len))
        for ((i1, c) in list.withIndex()) {
            if (i1 != i) {
                out.add(c)
            }
        }
        return out
    }

    private fun sentPoolFill(
        tag: String,
        len: Int,
        ctx: String,
        src: T9LmSource,
        texts: Collection<String>,
        stale: () -> Boolean
    ): Boolean {
        // Only texts with no cached score are filled; if all are cached, there is no fill and no
        // log.
        val miss = texts.filter { src.getL(ctx, it) == null }
        if (miss.isEmpty()) {
            return true
        }
        // The stale check comes before the blocking fill, so an outdated request never waits on
        // it.
        if (stale()) {
            return false
        }
        val os = arrayOfNulls<Any>(6)
        os[0] = tag
        val t0 = System.nanoTime()
        val ok = src.fillL(ctx, miss)
        val wait = (System.nanoTime() - t0) / 1E6
        os[1] = len
        os[2] = texts.size
        os[3] = miss.size
        os[4] = wait
        os[5] = ok
        val s = java.lang.String.format("%s fill 码长%d 候选%d 缺%d 用时%.1fms ok=%s", *os)
        Log.i("VF_LM", s)
        lastLmStat = LmRerankStat(len, miss.size, wait, ok)
        var z = false
        // The pool counts as usable only if the fill succeeded and every missing text now has a
        // score.
        if (ok) {
            z = miss.all { src.getL(ctx, it) != null }
        }
        return z
    }

    fun withDual14SentLm(
        code: String,
        list: List<PyCandidate>,
        stale: () -> Boolean = { false }
    ): List<PyCandidate> {
        val src = lmSource ?: return list
        if (d14SentLmOff || !fullLoaded || list.isEmpty()) {
            return list
        }
        val n = code.length
        if (n < 4) {
            return list
        }
        // Only codes made of the fourteen letters 'A'..'N' are handled; any other character
        // returns the list unchanged.
        if (code.any { !(it in 'A'..'N') }) {
            return list
        }
        val ctx = lmCtx()
        // Codes of 4 to 7 characters need context before sentence scoring is tried; 8 or more run
        // without it.
        if (n < 8 && ctx.isEmpty()) {
            return list
        }
        val top = list[0]
        if (top.text.length < 3 || !poolText(top)) {
            return list
        }
        // A head that consumes the whole code and is itself an exact match for that code is kept.
        if (top.consume >= n) {
            val any = dual14Exact(code).any { it.first == top.text }
            if (any) {
                return list
            }
        }
        // Sentence n-best alternatives are used only from 8 code characters up, keeping at most 16
        // of 3 or more characters.
        val nb: List<T9SentenceAlt> = if (n >= 8) {
            val list2 = dual14SentenceScored(code)
            val list3 = ArrayList<T9SentenceAlt>()
            val it = list2.iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next.text.length >= 3) {
                    list3.add(next)
                }
            }
            list3.take(16)
        } else {
            emptyList()
        }
        val ng = dual14SentenceNgram(code, sentPoolUnion)
        val pool = sentPool(n, list, nb, ng) { true } ?: return list
        return if (!sentPoolFill("d14sent", n, ctx, src, pool.texts, stale)) {
            list
        } else {
            sentPoolPick(code, n, ctx, src, list, pool, d14PoolDpW)
        }
    }

    private fun k26SentPool(
        key: String,
        len: Int,
        list: List<PyCandidate>,
        personal: (String) -> Boolean
    ): SentPool? {
        if (k26SentPoolOff || list.isEmpty()) {
            return null
        }
        val top = list[0]
        // Pooling is skipped for a head that covers only part of the key or that personal() flags.
        if (top.consume < len || !poolText(top) || personal(top.text)) {
            return null
        }
        val nb = sentenceDecodeFullScored(key, 10)
        val list2 = ArrayList<T9SentenceAlt>()
        val it = nb.iterator()
        while (it.hasNext()) {
            val next = it.next()
            if (next.text.length >= 3) {
                list2.add(next)
            }
        }
        val nb2 = list2
        // The head must appear among the sentence alternatives, otherwise no pool is built.
        if (nb2.none { it.text == top.text }) {
            return null
        }
        return sentPool(len, list, nb2, k26SentenceNgram(key, sentPoolUnion)) { !personal(it.text) }
    }

    internal fun dual14SpellingOf(code: String, text: String): String? {
        val n = code.length
        val dead = HashSet<Int>()
        // Empty text, or a code longer than 64, gives null without searching.
        return if (text.isNotEmpty() && n <= 64) {
            dual14SpellingOfGo(text, n, dead, code, 0, 0)
        } else {
            null
        }
    }

    // Depth-first search over code splits; `dead` remembers (code position, text index) states that failed.
    private fun dual14SpellingOfGo(
        text: String,
        n: Int,
        dead: HashSet<Int>,
        code: String,
        p: Int,
        i: Int
    ): String? {
        val length = text.length
        if (i == length) {
            return if (p == n) "" else null
        }
        // Each (p, i) state that already failed is recorded so it is not searched again.
        if (dead.contains(p * 64 + i)) {
            return null
        }
        var l = 1
        // One syllable takes 1 to 6 code characters, never past the end of the code.
        val min = Math.min(6, n - p)
        if (l <= min) {
            while (true) {
                val s1 = code.substring(p, p + l)
                for (syl in dual14Syllables(s1)) {
                    val s2 = data.chars[syl]
                    val i1 = s2 != null && s2.contains(text[i])
                    if (i1) {
                        val it = dual14SpellingOfGo(text, n, dead, code, p + l, i + 1)
                        if (it != null) {
                            return syl + it
                        }
                    }
                }
                if (l == min) {
                    break
                }
                l++
            }
        }
        dead.add(p * 64 + i)
        return null
    }

    private fun withT9Gbdt(
        out: List<PyCandidate>,
        seq: String,
        pool: List<PoolItem>,
        injectedN: Int
    ): List<PyCandidate> {
        val list = out
        val model = t9Gbdt
        val capture = t9RankCapture
        val lmCtx = lmCtx()
        val lmModel = if (t9LmOff) null else t9GbdtLm
        val lmMode = lmCtx.isNotEmpty() && (lmModel != null || t9LmCapture != null)
        val longOk = seq.length >= 4
        var shortOk = false
        // Seqs of 2 or 3 digits are reranked only in LM mode when the last context character has a
        // bigram entry.
        if (!longOk && lmMode && seq.length >= 2) {
            val character = contextWord.lastOrNull()
            val map = if (character != null) data.bi[character.toString()] else null
            shortOk = map != null
        }
        if ((model != null && !t9GbdtOff) || capture != null || t9LmCapture != null || lmMode) {
            if (!(fullLoaded && out.size >= 2 && (longOk || shortOk))) {
                return out
            }
            // At most the first 20 candidates are scored; the rest keep their order.
            val n = Math.min(out.size, 20)
            val feats = t9RankFeatures(out.subList(0, n), seq, pool, injectedN)
            if (longOk && capture != null) {
                capture(seq, out.subList(0, n).toList(), feats)
            }
            if (!lmMode && (model == null || t9GbdtOff) && t9LmCapture == null) {
                return out
            }
            val pair = data.t9Learned[seq]
            val learned: String? = pair?.first
            val prev = contextWord
            // The head stays fixed when pinned, very frequent, followed by a brand word,
            // or a single measure word right after a numeral context.
            val allowed = !withT9GbdtPinned(feats, out, learned, 0) &&
                    !(feats[0][1] >= Math.log1p(2E6)) &&
                    (out.size <= 1 || !brandWords.contains(out[1].text)) &&
                    (out[0].text.length != 1 ||
                            (!"个天次年点块位件条只本杯分岁元号月周遍张家种斤瓶台辆节层份场句口双套顿趟米秒页集章首头支把根封所间座部群批期名包盒箱袋".contains(out[0].text) ||
                                    prev == "一" ||
                                    !NUMERAL_CONTEXT.matches(prev)))
            // E.g. prev "三" with head "个" locks the head; prev "一" does not. log1p(2E6) is about
            // 14.5, the frequency cutoff.
            val headLocked = !allowed
            val start = if (headLocked) 1 else 0
            if (lmMode) {
                // Slots with a nonzero feature 21 are left out of LM reranking along with pinned
                // ones.
                val lmSlots = (start until n).filter {
                    !withT9GbdtPinned(feats, out, learned, it) && feats[it][21] == 0.0
                }
                if (lmSlots.size >= 2) {
                    t9LmCapture?.invoke(seq, lmCtx, lmSlots.map { out[it].text }, lmSlots, feats)
                    val ds = if (lmModel != null) lmScores(list, seq, lmCtx, lmSlots, feats, lmModel) else null
                    if (ds != null) {
                        return withT9GbdtReorder(start, feats, out, lmSlots, ds, t9LmMargin)
                    }
                }
                // When the LM did not reorder, the GBDT model is used only for seqs of 4 or more
                // and only if it is present and on.
                if (shortOk || model == null || t9GbdtOff) {
                    return out
                }
            }
            val slots = (start until n).filter { !withT9GbdtPinned(feats, out, learned, it) }
            if (slots.size < 2) {
                return out
            }
            if (!lmMode) {
                t9LmCapture?.invoke(seq, "", slots.map { out[it].text }, slots, feats)
            }
            if (model != null && !t9GbdtOff) {
                val sc = DoubleArray(slots.size) { model.score(feats[slots[it]]) }
                // A positive feature 23 on the head lowers the reorder margin from 1.5 to 0.7.
                return withT9GbdtReorder(start, feats, out, slots, sc, if (feats[0][23] > 0.0) 0.7 else 1.5)
            }
            return list
        }
        return out
    }

}
