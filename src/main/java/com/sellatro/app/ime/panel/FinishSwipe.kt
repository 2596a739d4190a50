package com.sellatro.app.ime.panel

import android.util.Log
import com.sellatro.app.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Swipe-to-type resolution: `decodeSwipe` runs on Dispatchers.Default, then the
 * result is applied unless a newer request superseded it or nothing was hit.
 */
internal suspend fun PinyinState.finishSwipe(
    english: Boolean,
    nine: Boolean,
    trace: List<GestureDecoder.Point>,
    request: Int,
    caps: Boolean,
    dec: GestureDecoder,
) {
    // Decoding runs off the caller's thread; the request number is checked only after it returns.
    val (hits, cands) = withContext(Dispatchers.Default) {
        decodeSwipe(dec, trace, nine, english)
    }
    if (BuildConfig.DEBUG) {
        Log.d(
            "VF_GESTURE",
            "REC lang=${if (english) "en" else if (nine) "t9" else "py"} hits=$hits trace=${trace.size}pts",
        )
    }
    // Drop the result if a newer request bumped revision during decoding, or if nothing matched.
    if (revision != request || hits.isEmpty()) return
    // English never has candidates, so it must branch before the empty-candidates check.
    if (english) {
        applyEnglishSwipe(hits, caps)
        return
    }
    if (cands.isEmpty()) return
    // While a pinyin buffer is composing, commit its current top candidate
    // before showing the swipe result.
    if (buffer.isNotEmpty()) candidates.firstOrNull()?.let { commit(it) }
    // In T9 the gesture shows the top hit's first expansion, the same text fed to candidatesT9.
    showGesture(if (nine) dec.expansions(hits[0])[0] else hits[0], cands)
}
