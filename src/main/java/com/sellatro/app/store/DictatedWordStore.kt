/*
 * Stores long-term counts of dictated words and of character pairs as one JSON object per
 * SharedPreferences key. add and addPairs merge a round's counts through DictatedWords.merge with
 * a per-kind cap. They keep only the most frequent entries, write the result back and return that
 * snapshot. Reads drop non-positive counts and yield an empty map when the key is missing or the
 * JSON is unreadable. Merges and clear share LocalLearningPref.lock, so concurrent
 * read-merge-write cycles cannot overwrite each other.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import com.sellatro.app.learn.DictatedWords
import org.json.JSONObject

/**
 * 整词 vocabulary 统计落盘。
 * 把每轮整词计数合并进长期统计（最多保留 3000 条）。
 */
object DictatedWordStore {
    private const val PREFS = "voiceflow_dictated_words"
    private const val KEY = "words_v1"

    private const val MAX_WORDS = 3000

    // 字符对统计，同 vocabulary 一样累积
    private const val KEY_PAIRS = "pairs_v1"
    private const val MAX_PAIRS = 20000

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(ctx: Context): Map<String, Int> = read(ctx, KEY)
    fun loadPairs(ctx: Context): Map<String, Int> = read(ctx, KEY_PAIRS)

    /** 合并本轮整词计数（cap=60），返回合并后的快照。 */
    fun add(ctx: Context, counts: Map<String, Int>): Map<String, Int> =
        addTo(ctx, KEY, counts, cap = 60, max = MAX_WORDS)

    /** 合并本轮字符对计数（cap=50），返回合并后的快照。 */
    fun addPairs(ctx: Context, counts: Map<String, Int>): Map<String, Int> =
        addTo(ctx, KEY_PAIRS, counts, cap = 50, max = MAX_PAIRS)

    private fun read(ctx: Context, key: String): Map<String, Int> {
        val json = prefs(ctx).getString(key, null) ?: return emptyMap()
        return runCatching {
            val o = JSONObject(json)
            // optInt yields 0 for non-numeric values, which the filter then drops.
            o.keys().asSequence().associateWith { o.optInt(it) }.filterValues { it > 0 }
        }.getOrDefault(emptyMap())
    }

    /** read-merge-write 同步块，加锁防并发写互相覆盖。 */
    private fun addTo(ctx: Context, key: String, counts: Map<String, Int>, cap: Int, max: Int): Map<String, Int> = synchronized(LocalLearningPref.lock) {
        // An empty round writes nothing and just returns what is stored.
        if (counts.isEmpty()) return read(ctx, key)
        var merged = DictatedWords.merge(read(ctx, key), counts, cap = cap)
        if (merged.size > max) { // 保留最高频 max 条
            // The sort is stable, so ties keep the merged map's order. With 3001 words, the single
            // lowest count is dropped.
            merged = merged.entries.sortedByDescending { it.value }.take(max).associate { it.key to it.value }
        }
        val o = JSONObject(); for ((w, c) in merged) o.put(w, c)
        // apply updates the in-memory prefs at once, so the next read under the lock sees this
        // write.
        prefs(ctx).edit().putString(key, o.toString()).apply()
        merged
    }

    /**
     * Counts only words; pairs are not included.
     */
    fun count(ctx: Context): Int = load(ctx).size

    fun clear(ctx: Context) = synchronized(LocalLearningPref.lock) { prefs(ctx).edit().remove(KEY).remove(KEY_PAIRS).apply() }
}
