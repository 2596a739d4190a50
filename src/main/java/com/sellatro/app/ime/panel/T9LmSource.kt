package com.sellatro.app.ime.panel

/**
 * Score source consumed by the T9 converter.
 *  - get(ctx, text)  -> [context-conditioned score, context-free score] or null (miss -> keep the prior).
 *  - getL(ctx, text) -> a single score or null.
 * [fill] and [fillL] prefetch in batches; both fail soft (false -> callers keep the prior).
 */
interface T9LmSource {
    /** [context-conditioned score, context-free score] or null on miss. */
    operator fun get(ctx: String, text: String): DoubleArray?

    /** Single score for text after ctx, or null when this source has no value for it. */
    fun getL(ctx: String, text: String): Double? = get(ctx, text)?.let { it[0] }

    /** Batch [get]: one or few forward passes fill the cache for every text; true when all present. */
    fun fill(ctx: String, texts: List<String>): Boolean

    /** Batch [getL]: fill the scores [getL] reads; true when all present. */
    fun fillL(ctx: String, texts: List<String>): Boolean = fill(ctx, texts)
}
