/*
 * Persists emoji picks per trigger as a JSON array of four-element arrays in a private
 * SharedPreferences file, with an in-memory cache in front. rows() loads from disk once and then
 * reuses the cache. record() passes the cached rows through EmojiRecommender.recordInto, replaces
 * the cache and rewrites the whole array. clear() sets the cache to an empty list and removes the
 * key.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import com.sellatro.app.ime.panel.EmojiRecommender
import com.sellatro.app.ime.panel.EmojiUsage
import org.json.JSONArray

/**
 * emoji 使用记录持久化(独立的普通 SP)。
 *
 * JSON 数组序列化:`[[trigger, emoji, count, last], ...]`。加载后缓存在内存,每次记录后整体写回磁盘。
 */
object EmojiUsageStore {

    private const val PREFS = "voiceflow_kb_emoji"
    private const val KEY = "usage_v1"

    /**
     * Null means not loaded yet. An empty list means loaded or cleared, so rows() does not read
     * the disk again after clear().
     */
    @Volatile private var cache: List<EmojiUsage>? = null

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun rows(ctx: Context): List<EmojiUsage> {
        val cur = cache
        if (cur != null) return cur
        val loaded = load(ctx)
        cache = loaded
        return loaded
    }

    /** 记一次"用户给 [trigger] 选了 [emoji]"。 */
    fun record(ctx: Context, trigger: String, emoji: String) {
        val updated = EmojiRecommender.recordInto(rows(ctx), trigger, emoji, System.currentTimeMillis())
        cache = updated
        val arr = JSONArray()
        updated.forEach { r -> arr.put(JSONArray().put(r.trigger).put(r.emoji).put(r.count).put(r.last)) }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    fun clear(ctx: Context) {
        cache = emptyList()
        prefs(ctx).edit().remove(KEY).apply()
    }

    private fun load(ctx: Context): List<EmojiUsage> {
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val a = arr.optJSONArray(i) ?: return@mapNotNull null
                val tr = a.optString(0); val em = a.optString(1)
                // Rows are dropped if they have a wrong length, an empty trigger, a trigger over
                // 24 characters, or an empty emoji. Kept rows have count raised to at least 1 and
                // last to at least 0.
                if (a.length() != 4 || tr.isEmpty() || tr.length > 24 || em.isEmpty()) return@mapNotNull null
                EmojiUsage(tr, em, a.optInt(2).coerceAtLeast(1), a.optLong(3).coerceAtLeast(0))
            }
        }.getOrElse { emptyList() }
    }
}
