package com.sellatro.app.ime.panel

/**
 * Swipe-to-type candidate decoding used by [finishSwipe]: English first (no
 * candidates), then T9 (each hit's first expansion feeds `SwipeInput.candidatesT9`),
 * then 26-key.
 */
internal fun decodeSwipe(
    dec: GestureDecoder,
    trace: List<GestureDecoder.Point>,
    nine: Boolean,
    english: Boolean,
): Pair<List<String>, List<PyCandidate>> {
    // T9 asks the decoder for at most 4 hits, the 26-key layout for 8.
    val hits = dec.decode(trace, if (nine) 4 else 8).map { it.text }
    val cands = when {
        english -> emptyList()
        // Only the first expansion of each hit is used, so every hit needs at least one.
        nine -> SwipeInput.candidatesT9(hits.map { dec.expansions(it)[0] })
        else -> SwipeInput.candidates26(hits)
    }
    return hits to cands
}
