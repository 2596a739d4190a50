/*
 * Generates alternative spellings for a typed letter buffer, each tagged with a cost and a reason.
 * Candidates come from removing doubled letters, swapping adjacent letters, fixed missing-letter
 * rewrites and neighbouring-key substitutions, in that order. A single push helper applies
 * de-duplication and a shared cap to all of them.
 */
package com.sellatro.app.ime.panel

import java.util.Locale

/**
 * Closed-list correction engine: generates candidate spellings of a typed buffer.
 */
object CorrectionEngine {
    /**
     * Limit on non-swap variants; each swap that is actually added raises the limit by one.
     */
    private const val MAX_VARIANTS = 12

    // Whole-buffer fixes for commonly dropped letters.
    private val MISSING_FIXES = mapOf(
        "zhng" to "zhong",
        "zhongg" to "zhongguo",
        "yng" to "ying",
        "yongh" to "yonghu",
        "qng" to "qing",
        "xang" to "xiang",
        "xng" to "xing",
        "shng" to "sheng",
        "chng" to "cheng",
    )

    private val MISSING_PATTERNS = listOf(
        "zhng" to "zhong",
        "shng" to "sheng",
        "chng" to "cheng",
        "qng" to "qing",
        "xng" to "xing",
        "mng" to "ming",
        "yng" to "ying",
    )

    // QWERTY key neighborhoods.
    private val NEIGHBORS = mapOf(
        'q' to "wa", 'w' to "qesa", 'e' to "wrsd", 'r' to "etdf", 't' to "ryfg",
        'y' to "tugh", 'u' to "yijh", 'i' to "uokj", 'o' to "iplk", 'p' to "ol",
        'a' to "qwsz", 's' to "awedxz", 'd' to "serfcx", 'f' to "drtgvc", 'g' to "ftyhbv",
        'h' to "gyujnb", 'j' to "huikmn", 'k' to "jiolm", 'l' to "kop",
        'z' to "asx", 'x' to "zsdc", 'c' to "xdfv", 'v' to "cfgb", 'b' to "vghn",
        'n' to "bhjm", 'm' to "njk",
    )

    fun variants(buffer: String): List<CorrectionVariant> {
        val src = buffer.lowercase(Locale.ROOT)
        // Buffers shorter than 3 or longer than 24 characters, or containing any digit, get no
        // variants.
        if (src.length !in 3..24 || src.any { it.isDigit() }) return emptyList()

        val out = LinkedHashMap<String, CorrectionVariant>()
        var cap = MAX_VARIANTS
        fun push(v: String, cost: Int, reason: String) {
            // The first reason wins for a duplicate key, and results keep insertion order rather
            // than cost order.
            if (v.isEmpty() || v == src || out.size >= cap || out.containsKey(v)) return
            out[v] = CorrectionVariant(v, cost, reason)
        }

        // High-value structural typing mistakes.
        for (i in 1 until src.length) {
            // Drops the second of a doubled letter, so "zhongg" gives "zhong" at cost 34.
            if (src[i] == src[i - 1]) push(src.removeRange(i, i + 1), 34, "repeat")
        }
        for (i in 0 until src.length - 1) {
            // Swapping two equal letters would reproduce the buffer, so that position is skipped.
            if (src[i] == src[i + 1]) continue
            // Swaps that are added do not count against the cap.
            val before = out.size
            cap++
            push(src.substring(0, i) + src[i + 1] + src[i] + src.substring(i + 2), 30, "swap")
            if (out.size == before) cap--
        }
        MISSING_FIXES[src]?.let { push(it, 28, "missing") }
        // Each occurrence yields its own variant, so "xngxng" gives both "xingxng" and "xngxing".
        for ((from, to) in MISSING_PATTERNS) replaceAll(src, from, to, 28, "missing", ::push)

        // Adjacent-key substitution only for short tokens; cap expansion tightly.
        if (src.length <= 10) {
            // Only the first three listed neighbours of each letter are tried, so 's' tries 'a',
            // 'w' and 'e'.
            src.forEachIndexed { i, ch ->
                NEIGHBORS[ch]?.take(3)?.forEach { nb ->
                    push(src.substring(0, i) + nb + src.substring(i + 1), 42, "neighbor")
                }
            }
        }

        return out.values.toList()
    }

    private inline fun replaceAll(
        key: String,
        from: String,
        to: String,
        cost: Int,
        reason: String,
        push: (String, Int, String) -> Unit,
    ) {
        var idx = key.indexOf(from)
        while (idx >= 0) {
            push(key.substring(0, idx) + to + key.substring(idx + from.length), cost, reason)
            idx = key.indexOf(from, idx + 1)
        }
    }
}
