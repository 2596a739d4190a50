/*
 * Stores recently used code-to-word rows as one JSON array string in SharedPreferences, each row a
 * five-element array of code, word, time, count and a composed flag as 1 or 0. load, save and
 * mergeFromCloud do nothing while local learning is off and hold the shared
 * LocalLearningPref.lock. save marks dirtySinceSync, while a cloud merge writes without marking
 * it.
 */
package com.sellatro.app.store

import android.content.Context
import org.json.JSONArray

/**
 * 码→词 最近使用（MRU），以 JSON 数组存在 SharedPreferences 里。
 */
object CodeMruStore {
    /**
     * Only save sets this to true; nothing in this object resets it.
     */
    @Volatile var dirtySinceSync: Boolean = false

    private const val PREFS = "voiceflow_kb_learning"
    private const val KEY = "code_mru_v1"

    fun load(ctx: Context): List<CodeMruRow> = synchronized(LocalLearningPref.lock) {
        if (!LocalLearningPref.enabled(ctx)) return@synchronized emptyList<CodeMruRow>()
        // With no stored string, load returns an empty list before decoding.
        decode((
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
                ?: return@synchronized emptyList<CodeMruRow>()))
    }

    internal fun encode(rows: List<CodeMruRow>): String {
        val arr = JSONArray()
        // For example, a row with code "12", word "ab", time 5000, count 3 and composed false
        // encodes as ["12","ab",5000,3,0].
        for (r in rows) arr.put(JSONArray().put(r.code).put(r.word).put(r.time).put(r.count).put(if (r.composed) 1 else 0))
        return arr.toString()
    }

    /** 解析失败时返回空表；码或词为空的行跳过。 */
    internal fun decode(raw: String): List<CodeMruRow> = runCatching {
        val arr = JSONArray(raw)
        val out = ArrayList<CodeMruRow>()
        for (i in 0 until arr.length()) {
            // Elements that are not arrays give null and are skipped.
            val e = arr.optJSONArray(i)
            val p = e?.let { x ->
                val code = x.optString(0); val word = x.optString(1)
                if (code.isEmpty() || word.isEmpty()) {
                    null
                } else {
                    // A missing time becomes 0, a missing count becomes 1 and counts below 1 are
                    // raised to 1; a missing flag means composed.
                    CodeMruRow(
                        code,
                        word,
                        x.optLong(2),
                        x.optInt(3, 1).coerceAtLeast(1),
                        composed = x.optInt(4, 1) != 0
                    )
                }
            }
            if (p != null) out.add(p)
        }
        out
    }.getOrDefault(emptyList())

    fun save(ctx: Context, rows: List<CodeMruRow>) {
        synchronized(LocalLearningPref.lock) {
            if (!LocalLearningPref.enabled(ctx)) return
            // apply commits to disk in the background, but later reads in this process already see
            // the new value.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, encode(rows)).apply()
            dirtySinceSync = true
        }
    }

    /** 清空本设备的码 MRU。 */
    fun clear(ctx: Context) {
        // Unlike save, clear runs even while local learning is off.
        synchronized(LocalLearningPref.lock) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
        }
    }

    /** 只上云数字码的行。 */
    fun rowsForCloud(ctx: Context): List<CodeMruRow> =
        load(ctx).filter { MemoryMerge.isDigitCode(it.code) }

    /**
     * 把云端 code_mru 行合进本地（[MemoryMerge.mergeCodeMru]，按 cap 截断），有变化才写回。
     * 未开启本地学习或云端为空时返回空表和 0。
     */
    fun mergeFromCloud(
        ctx: Context,
        cloud: List<CodeMruRow>,
        cap: Int,
    ): Pair<List<CodeMruRow>, Int> = synchronized(LocalLearningPref.lock) {
        // An empty cloud list returns an empty list rather than the local rows.
        if (!LocalLearningPref.enabled(ctx) || cloud.isEmpty()) return@synchronized emptyList<CodeMruRow>() to 0
        val (merged, d) = MemoryMerge.mergeCodeMru(load(ctx), cloud, cap)
        if (d > 0) {
            // This write leaves dirtySinceSync unchanged.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, encode(merged)).apply()
        }
        merged to d
    }
}
