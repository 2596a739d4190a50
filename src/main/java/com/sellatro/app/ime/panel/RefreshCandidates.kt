package com.sellatro.app.ime.panel

/**
 * The engine recompute for [refresh]: dual14 decode, T9 or 26-key candidates,
 * returned as (spelling, T9 heads, candidates). The LM rerankers are told to
 * stop once a newer request superseded this one.
 */
internal fun PinyinState.refreshCandidates(
    next: String,
    mixed: Boolean,
    request: Int,
): Triple<String, List<String>, List<PyCandidate>> {
    return when {
        dual14 -> {
            // The dual14 sentence LM gets the same cancel check as the other rerankers.
            val r = PictureDual14Decoder.candidates(next) { given0 ->
                PinyinEngine.withDual14SentLm(next, given0) { revision != request }
            }
            Triple(r.first, emptyList(), r.second)
        }
        t9 -> {
            val heads = PinyinEngine.t9Heads(next)
            // A selected head that is no longer offered for this input falls back to no head.
            val head = selectedT9Head?.takeIf { it in heads } ?: ""
            var c = PinyinEngine.candidatesT9(next, head)
            // Correction applies only with no head chosen and for lengths in T9_CORRECTION_LEN.
            if (head.isEmpty() && next.length in T9_CORRECTION_LEN) {
                c = PinyinEngine.withT9Correction(next, c)
            }
            // The sentence LM reranks only unfiltered lists; a chosen head keeps the engine order.
            val r = if (head.isEmpty())
                PinyinEngine.withT9SentLm(next, c) { revision != request }
            else c
            // Spell from the lead only when the sentence LM changed the list.
            val lead = r.firstOrNull()?.takeIf { r !== c }
            val spelling = lead?.let { PinyinEngine.t9SpellingFor(next, it.text) }
                ?: PinyinEngine.t9Spelling(next, head)
            Triple(spelling, heads, r)
        }
        else -> Triple(
            PinyinEngine.displaySpelling(next),
            emptyList(),
            PinyinEngine.withK26Lm(
                next,
                SmartInput.decorate26(next, PinyinEngine.candidates(next), mixed, EnglishCorrector.shared),
            ),
        )
    }
}
