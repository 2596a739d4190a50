package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/**
 * PastedTextStore
 *
 * Local (device-only) history of pasted text.
 *
 * Recording is gated by [LocalLearningPref]; when it is off, nothing is captured.
 *
 * Storage: SharedPreferences key `texts_v1`, a JSON array (capped at [MAX], de-duped, newest first).
 */
object PastedTextStore {
    private const val PREFS = "voiceflow_pasted"
    private const val KEY = "texts_v1"
    const val MAX = 50
    private const val MAX_LEN = 200

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** All stored pasted texts, newest first. */
    fun load(ctx: Context): List<String> = synchronized(LocalLearningPref.lock) {
        prefs(ctx).getString(KEY, null)?.let { raw ->
            runCatching {
                val arr = JSONArray(raw)
                (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotEmpty() } }
            }.getOrDefault(emptyList())
        } ?: emptyList()
    }

    /**
     * Record one pasted/typed text, iff the master toggle is ON. De-dupes (an existing identical
     * entry is bumped to the front), caps each entry at [MAX_LEN] chars and the list at [MAX] items.
     */
    fun record(ctx: Context, text: String) {
        synchronized(LocalLearningPref.lock) {
            // Nothing is captured while the toggle is off; the check runs under the same lock as
            // the write.
            if (!LocalLearningPref.enabled(ctx)) return
            // A 300-char paste keeps its first 200 chars after trimming; whitespace-only text
            // becomes empty and is dropped.
            val t = text.trim().take(MAX_LEN)
            if (t.isEmpty()) return
            val next = ArrayList<String>(MAX).apply {
                add(t)
                // load re-enters the lock this thread already holds, which JVM monitors allow.
                // Older copies of t are skipped and the list stops at MAX.
                for (s in load(ctx)) {
                    if (s != t && size < MAX) add(s)
                }
            }
            // A failed write is swallowed and the stored list stays as it was.
            runCatching { prefs(ctx).edit().putString(KEY, JSONArray(next).toString()).apply() }
        }
    }

    fun clear(ctx: Context) = synchronized(LocalLearningPref.lock) {
        prefs(ctx).edit().remove(KEY).apply()
    }
}
