package com.sellatro.app.ime.panel

import kotlin.math.ceil

/**
 * Neural LM scorer for T9 candidates. Text is mapped to token ids through the single-character
 * entries of the vocabulary (unknown characters -> UNK) and scored by [T9LmBackend].
 *
 * Candidates are packed into padded batches (sizes rounded up to multiples of BUCKET, at most
 * MAX_TOKENS positions and MAX_SELECTED scored positions) that share a BOS + context prefix.
 * Two caches are kept: a context-conditioned score per (ctx, text) and a context-free score per
 * text (BOS only).
 *
 * Fails soft: a backend null result or an exception leaves the scores missing, so callers keep
 * their prior.
 */
class T9LmScorer(vocab: List<String>, private val backend: T9LmBackend) : T9LmSource {

    /**
     * Only one-character entries get ids; longer entries are ignored, and a character listed twice
     * keeps its last index.
     */
    private val vocab = HashMap<Char, Int>(vocab.size * 2).also { m ->
        vocab.forEachIndexed { i, s -> if (s.length == 1) m[s[0]] = i }
    }

    /** Context-conditioned cache: (ctx, text) -> summed log-prob of text after ctx. */
    private val contextCache = HashMap<String, Double>()
    /** Context-free cache: text -> summed log-prob of text after BOS only. */
    private val unigramCache = HashMap<String, Double>()
    private val lock = Any()

    @Volatile var failures = 0; private set
    @Volatile var lastCalls = 0; private set
    @Volatile var lastMs = 0.0; private set
    @Volatile var lastT = 0; private set   // diagnostics: padded bucket actually run
    @Volatile var lastS = 0; private set


    /** [context-conditioned score, context-free score], or null if either is not cached. */
    override operator fun get(ctx: String, text: String): DoubleArray? = synchronized(lock) {
        // Each `?: return null` exits get itself, so a single missing half gives null, never a
        // partial array.
        doubleArrayOf(contextCache["$ctx$SEP$text"] ?: return null, unigramCache[text] ?: return null)
    }

    override fun fill(ctx: String, texts: List<String>): Boolean = synchronized(lock) {
        val t0 = System.nanoTime()
        lastCalls = 0
        try { fillNow(ctx, texts) } catch (t: Throwable) { failures++ }
        lastMs = (System.nanoTime() - t0) / 1e6
        // Checked against the caches after the attempt, so texts scored before a failure still
        // count, as do oversized texts holding their penalty.
        texts.all { contextCache.containsKey("$ctx$SEP$it") && unigramCache.containsKey(it) }
    }

    /** Context-free score when ctx is empty, else the context-conditioned score; null on miss. */
    override fun getL(ctx: String, text: String): Double? = synchronized(lock) {
        if (ctx.isEmpty()) unigramCache[text] else contextCache["$ctx$SEP$text"]
    }

    /** Fills only the score [getL] reads for this ctx (no separate context-free pass when ctx is
     *  non-empty). Fails soft; true when every text has that score cached. */
    override fun fillL(ctx: String, texts: List<String>): Boolean = synchronized(lock) {
        val t0 = System.nanoTime()
        lastCalls = 0
        try { fillNow(ctx, texts, wordOnly = true) } catch (t: Throwable) { failures++ }
        lastMs = (System.nanoTime() - t0) / 1e6
        texts.all {
            (if (ctx.isEmpty()) unigramCache[it] else contextCache["$ctx$SEP$it"]) != null
        }
    }

    private fun idsOf(s: String): IntArray = IntArray(s.length) { vocab.getOrElse(s[it]) { UNK } }

    /** Scores the uncached texts for this context in as few batched backend calls as possible.
     *  wordOnly skips the context-free pass unless ctx is empty, in which case only that pass runs. */
    private fun fillNow(ctxRaw: String, texts: List<String>, wordOnly: Boolean = false) {
        // Only the model input is cut to the last CTX_MAX chars; cache keys keep the full ctxRaw,
        // so contexts sharing that tail are cached apart.
        val ctx = if (ctxRaw.length > CTX_MAX) ctxRaw.substring(ctxRaw.length - CTX_MAX) else ctxRaw
        val requested = java.util.ArrayList<Item>()
        val seen = HashSet<String>()
        for (t in texts) {
            if (!seen.add(t)) continue
            val ids = idsOf(t)
            if (wordOnly && ctxRaw.isEmpty()) {
                if (!unigramCache.containsKey(t)) {
                    requested.add(Item(t, ids, 1))
                }
                continue
            }
            if (!contextCache.containsKey("$ctxRaw$SEP$t")) {
                requested.add(Item(t, ids, 0))
            }
            if (!wordOnly && !unigramCache.containsKey(t)) {
                requested.add(Item(t, ids, 1))
            }
        }
        var todo = requested
        val ctxIds = idsOf(ctx)              // model context is the last CTX_MAX chars only
        val prefix = 1 + ctxIds.size
        while (todo.isNotEmpty()) {
            val batch = ArrayList<Item>()
            val rest = ArrayList<Item>()
            var used = prefix; var sc = 0
            for (item in todo) {
                val n = item.ids.size
                // Items that can never fit a batch get -50 per char instead of a backend score:
                // empty text -50.0, a 100-char text -5000.0.
                if (n == 0 || n > MAX_SELECTED || prefix + n > MAX_TOKENS) {
                    put(ctxRaw, item, -50.0 * maxOf(1, n))
                } else if (used + n <= MAX_TOKENS && sc + n <= MAX_SELECTED) {
                    batch.add(item); used += n; sc += n
                } else {
                    rest.add(item)
                }
            }
            todo = rest
            if (batch.isEmpty()) break
            // A null backend result stops here: earlier batches keep their scores, the rest stay
            // uncached.
            if (!runBatch(ctxRaw, ctxIds, batch)) { failures++; return }
            lastCalls++
        }
    }

    /** Bounded cache: when a map reaches its cap, drop it wholesale and rebuild on demand. */
    private fun put(ctxRaw: String, item: Item, value: Double) {
        if (item.group == 0) {
            // The map is dropped whole at its cap, so one large fill can evict its own earlier
            // scores and then report false.
            if (contextCache.size >= L_CAP) contextCache.clear()
            contextCache["$ctxRaw$SEP${item.text}"] = value
        } else {
            if (unigramCache.size >= L0_CAP) unigramCache.clear()
            unigramCache[item.text] = value
        }
    }

    private class Item(val text: String, val ids: IntArray, val group: Int)

    private fun runBatch(ctxRaw: String, ctxIds: IntArray, batch: List<Item>): Boolean {
        val n0 = 1 + ctxIds.size
        val need = n0 + batch.sumOf { it.ids.size }
        val nsel = need - n0
        /**
         * Sizes round up to BUCKET: a 16-char ctx (n0 = 17) plus 20 text tokens gives need 37 ->
         * tb 48, and nsel 20 -> sb 32.
         */
        val tb = minOf(MAX_TOKENS, ceil(need / BUCKET.toDouble()).toInt() * BUCKET)
        val sb = minOf(MAX_SELECTED, ceil(nsel / BUCKET.toDouble()).toInt() * BUCKET)

        val ids = IntArray(tb)
        val posid = IntArray(tb)
        /**
         * Additive mask: 0 lets a row attend a column, NEG blocks it.
         */
        val attn = FloatArray(tb * tb) { NEG }
        val sel = IntArray(sb)
        val tgt = IntArray(sb)
        ids[0] = 1                           // BOS
        for (i in ctxIds.indices) ids[1 + i] = ctxIds[i]
        for (i in 0 until n0) {              // shared base: causal over [BOS]+ctx
            posid[i] = i
            for (j in 0..i) attn[i * tb + j] = 0f
        }

        var len = n0; var s = 0
        val owner = IntArray(nsel)
        batch.forEachIndexed { b, item ->    // each item sees its prefix plus its own earlier tokens only
            // context-conditioned items use BOS+ctx as prefix; context-free items use BOS only
            val prefix = if (item.group == 0) n0 else 1
            val base = prefix; val start = len
            for (j in item.ids.indices) {
                // Each target is read one position earlier: the first at the prefix end (BOS for
                // context-free items, last ctx char otherwise), later ones at the item's previous
                // token.
                sel[s] = if (j == 0) base - 1 else start + j - 1; tgt[s] = item.ids[j]; owner[s++] = b
                // Positions restart after the prefix, so a packed item is numbered as if it sat
                // right after it.
                ids[len] = item.ids[j]; posid[len] = base + j
                for (p in 0 until prefix) attn[len * tb + p] = 0f      // BOS (+ctx for context-conditioned items)
                for (p in start..len) attn[len * tb + p] = 0f  // causal self
                len++
            }
        }
        /**
         * Leaves every padding row with one open entry.
         */
        for (p in len until tb) attn[p * tb] = 0f  // padding rows see position 0 only

        val lp = backend.run(ids, posid, attn, sel, tgt, tb, sb) ?: return false  // null-out -> fail soft
        lastT = tb; lastS = sb
        val sum = DoubleArray(batch.size)
        /**
         * Slots past nsel are padding and stay out of the sums.
         */
        for (k in 0 until nsel) sum[owner[k]] += lp[k]
        batch.forEachIndexed { b, item -> put(ctxRaw, item, sum[b]) }
        return true
    }

    companion object {
        const val CTX_MAX = 16
        const val MODEL_ASSET = "t9_lm/lm_v2_dyn.onnx"
        const val SENT_ASSET = "t9_lm/lm_big6e_dyn.onnx"
        const val VOCAB_ASSET = "t9_lm/vocab.json"
        private const val BUCKET = 16
        private const val L0_CAP = 30000      // context-free scores per text
        private const val L_CAP = 20000       // context-conditioned scores per (ctx, text)
        private const val MAX_TOKENS = 112
        private const val MAX_SELECTED = 96
        private const val BOS = 1
        private const val UNK = 3
        private const val NEG = -1e9f
        private const val SEP = '\u0001'       // cache key separator
    }
}
