package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.pow

/**
 * 从听写原文里抽出的专有名词（[VoiceIndexBuilder] 写入），作为个人词进拼音候选。
 * 每条记次数与最近时间；强度 = count × 0.5^(age/半衰期)，超出容量时淘汰最弱的。
 */
object VoiceTermStore {
    private const val PREFS = "voiceflow_voice_terms"
    private const val KEY = "terms_v1"
    private const val MAX_TERMS = 500
    private const val HALF_LIFE_MS = 30L * 24 * 60 * 60 * 1000

    data class Row(val term: String, val count: Int, val last: Long)

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Halves every 30 days; a timestamp in the future counts as now. */
    fun strength(row: Row, now: Long): Double =
        row.count * 0.5.pow((now - row.last).coerceAtLeast(0L).toDouble() / HALF_LIFE_MS)

    fun rows(ctx: Context): List<Row> {
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        // Corrupt JSON reads as empty; entries without a term or with a count below 1 are dropped.
        return runCatching {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                val t = o.optString("w")
                if (t.isEmpty() || o.optInt("n") < 1) null else Row(t, o.optInt("n"), o.optLong("t"))
            }
        }.getOrDefault(emptyList())
    }

    /** 按当前强度从强到弱的词。 */
    fun words(ctx: Context): List<String> =
        rows(ctx).sortedWith(WordStrengthComparator(System.currentTimeMillis())).map { it.term }

    fun count(ctx: Context): Int = rows(ctx).size

    /** 每出现一次 count +1、last = now；新词超出容量时淘汰当前最弱的。 */
    fun record(ctx: Context, terms: List<String>) = synchronized(LocalLearningPref.lock) {
        val clean = terms.map { it.trim() }.filter { it.isNotEmpty() }
        if (clean.isEmpty()) return@synchronized
        val now = System.currentTimeMillis()
        val map = LinkedHashMap<String, Row>()
        for (r in rows(ctx)) map[r.term] = r
        for (t in clean) map[t] = map[t]?.let { it.copy(count = it.count + 1, last = now) } ?: Row(t, 1, now)
        val kept = map.values.sortedWith(WordStrengthComparator(now)).take(MAX_TERMS)
        val a = JSONArray()
        for (r in kept) a.put(JSONObject().put("w", r.term).put("n", r.count).put("t", r.last))
        prefs(ctx).edit().putString(KEY, a.toString()).apply()
    }

    fun clear(ctx: Context) = synchronized(LocalLearningPref.lock) { prefs(ctx).edit().remove(KEY).apply() }
}
