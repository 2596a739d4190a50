/*
 * Reads each named asset as UTF-8 text into its decoder, logs a warning and moves on when a read
 * fails, then clears gestureLoading.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import android.util.Log

/** Loads the pending gesture dictionaries from assets. */
internal suspend fun ensureGestureLoaded(
    need: List<Pair<String, GestureDecoder>>,
    state: PinyinState,
    app: Context,
) {
    for ((name, dec) in need) {
        val r = runCatching {
            app.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
        r.getOrNull()?.let(dec::load)
        // 读取失败时留个日志
        r.exceptionOrNull()?.let { Log.w("PinyinState", "$name 读不了", it) }
    }
    state.gestureLoading = false
}
