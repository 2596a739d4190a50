/*
 * Keeps dictation records as one JSON array string in a private SharedPreferences file, newest
 * first and capped at MAX_RECORDS. Every read goes through all(), which parses the whole string,
 * and every write rebuilds the list from all() and stores it again with an asynchronous apply().
 * add() also hands the saved record to DictationReportClient unless it is called through
 * addLocal(), attaching terms drained from DictionaryStore only when DictReportPref is on.
 * withinDays() and dayBuckets() filter and group that same parsed list by occurredAt.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 口述记录存储 — 使用**独立** prefs 文件。
 *
 * JSON 数组序列化进一个 String。新记录排在最前,上限 1000 条,超出后丢最老。
 */
object DictationRecordStore {
    private const val PREFS = "voiceflow_records"
    private const val KEY = "records_v1"
    private const val MAX_RECORDS = 1000

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun all(ctx: Context): List<DictationRecord> {
        // A missing key gives an empty list, and so does a string that fails to parse, because
        // runCatching turns the parse exception into emptyList() instead of throwing to the
        // caller.
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        return runCatching { parse(raw) }.getOrElse { emptyList() }
    }

    /** 最近 [days] 天内的记录。days <= 0 表示不限时间。 */
    fun withinDays(ctx: Context, days: Int): List<DictationRecord> {
        val all = all(ctx)
        if (days <= 0) return all
        // Cutoff is now minus whole 24-hour periods in milliseconds; days = 7 subtracts 7 ×
        // 86,400,000 = 604,800,000 ms, and toLong() comes first so the product is computed in
        // Long.
        val cutoff = System.currentTimeMillis() - days.toLong() * 24 * 3600_000L
        return all.filter { it.occurredAt >= cutoff }
    }

    /** 只存本地,不上报。 */
    fun addLocal(ctx: Context, record: DictationRecord) {
        add(ctx, record, false)
    }

    /** 追加一条。同 id 覆盖。超 MAX_RECORDS 丢最老的。[allowUpload] 为 true 时再交给上报客户端。 */
    fun add(ctx: Context, record: DictationRecord, allowUpload: Boolean = true) {
        // The new record goes to the front and any stored record with the same id is dropped
        // before take() trims the tail; with 1000 stored records and a new id, the oldest one
        // falls off.
        val merged = (listOf(record) + all(ctx).filter { it.id != record.id }).take(MAX_RECORDS)
        prefs(ctx).edit().putString(KEY, serialize(merged)).apply()
        // The record is already written locally at this point, so a skipped or failed upload never
        // changes what is stored.
        if (!allowUpload) return
        // 新词只在 DictReportPref 开启时取出随上报带上
        val words = if (DictReportPref.enabled(ctx)) DictionaryStore.drainPendingReport() else emptyList()
        DictationReportClient.report(ctx, record, words)
    }

    /**
     * An unknown id leaves the list unchanged, but the list is still written back.
     */
    fun remove(ctx: Context, id: String) {
        val kept = all(ctx).filter { it.id != id }
        prefs(ctx).edit().putString(KEY, serialize(kept)).apply()
    }

    fun clear(ctx: Context) {
        // Removing the key sends all() down its null branch, so it then returns an empty list.
        prefs(ctx).edit().remove(KEY).apply()
    }

    /** 按本地日期分组返回 (label "MM-dd", count)。 */
    fun dayBuckets(ctx: Context, days: Int): List<Pair<String, Int>> {
        // Labels hold only month and day, so the same date in different years shares one bucket.
        // Dates with no records get no pair, and groupBy keeps first-seen order, which is newest
        // first.
        val fmt = SimpleDateFormat("MM-dd", Locale.CHINA)
        return withinDays(ctx, days)
            .groupBy { fmt.format(Date(it.occurredAt)) }
            .map { it.key to it.value.size }
    }

    private fun parse(raw: String): List<DictationRecord> {
        val arr = JSONArray(raw)
        val out = ArrayList<DictationRecord>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, and missing fields take the opt defaults: empty
            // strings, 0, false, and task "dictate".
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                DictationRecord(
                    id = o.optString("id"),
                    task = o.optString("task", "dictate"),
                    occurredAt = o.optLong("occurredAt"),
                    recognizedText = o.optString("recognizedText"),
                    outputText = o.optString("outputText"),
                    durationSec = o.optDouble("durationSec", 0.0),
                    charCount = o.optInt("charCount"),
                    synced = o.optBoolean("synced", false),
                    polishProvider = o.optString("polishProvider"),
                )
            )
        }
        // 按 id 去重,空 id 的记录全部保留
        val seen = HashSet<String>()
        // HashSet.add returns false for a repeated id, so only the first copy, the newest in
        // stored order, is kept.
        return out.filter { it.id.isEmpty() || seen.add(it.id) }
    }

    /**
     * Writes under the same keys parse() reads, so a serialize-then-parse round trip restores
     * every field.
     */
    private fun serialize(list: List<DictationRecord>): String {
        val arr = JSONArray()
        list.forEach { r ->
            arr.put(
                JSONObject()
                    .put("id", r.id)
                    .put("task", r.task)
                    .put("occurredAt", r.occurredAt)
                    .put("recognizedText", r.recognizedText)
                    .put("outputText", r.outputText)
                    .put("durationSec", r.durationSec)
                    .put("charCount", r.charCount)
                    .put("synced", r.synced)
                    .put("polishProvider", r.polishProvider)
            )
        }
        return arr.toString()
    }
}
