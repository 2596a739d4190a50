/*
 * Keeps a per-user learned word list in SharedPreferences as one JSON array, where each entry
 * holds a use count, a last-use time and, optionally, a digit code with its form, count and time.
 * load, record, mergeFromCloud and clear hold LocalLearningPref.lock while they read the whole
 * list, pass it through the pure functions weights or recorded (or MemoryMerge), and write the
 * whole list back. Weight halves for every 14 days since last use. That same decay decides which
 * entry is evicted at the cap and how hotword candidates are ordered.
 */
package com.sellatro.app.store

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.pow

/**
 * 用户个性词库的持久层。
 *
 * 设计原则：
 *  - 保存 word / freq / last，以及可选的 code / form / codeCount / codeLast。
 *  - [record] 在以下情况直接返回，不做任何写入：
 *      • 词语为空或长度超过 16；
 *      • [LocalLearningPref.enabled] == false。
 *  - 容量超限时按"有效权重"最小的词条淘汰；有效权重 = freq × 0.5^(age/半衰期)。
 *  - freq >= [HOTWORD_MIN_FREQ] 的词条可作为热词候选（[hotwordCandidates]）。
 */
object KeyboardLearningStore {

    private const val PREFS = "voiceflow_kb_learning"
    private const val KEY = "words_v1"

    const val HOTWORD_MIN_FREQ = 3
    private const val MAX_WORDS = 500

    /**
     * Set to true after each completed record; nothing in this object sets it back to false.
     */
    @Volatile var dirtySinceSync = false

    // ── 私有存储模型 ────────────────────────────────────────

    private data class Entry(
        val word: String, val freq: Int, val last: Long,
        val code: String = "", val form: String = "",
        val codeCount: Int = 0, val codeLast: Long = 0L,
    ) {
        fun row(): LearnedRow = LearnedRow(word, freq, last, code, form, codeCount, codeLast)
    }

    private fun entryOf(r: LearnedRow) = Entry(r.word, r.freq, r.last, r.code, r.form, r.codeCount, r.codeLast)
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ── 时间加权频率——读时计算 ──────────

    private const val HALF_LIFE_MS = 14L * 24 * 60 * 60 * 1000

    /**
     * Age is clamped at zero, so a last time in the future cannot push the weight above freq. For
     * example, freq 8 last used 28 days ago gives 8 × 0.25 = 2.0.
     */
    private fun decayed(e: Entry, now: Long): Double {
        val age = (now - e.last).coerceAtLeast(0L)
        return e.freq * 0.5.pow(age.toDouble() / HALF_LIFE_MS)
    }

    private const val MAX_CODE_COUNT = 1000  // overflow cap

    /**
     * A missing f defaults to 1 and a missing t to 0. Code fields are kept only when c and m are
     * non-empty and n is above zero. If parsing throws midway, the entries read so far are still
     * returned.
     */
    private fun readAll(ctx: Context): MutableList<Entry> {
        val s = prefs(ctx).getString(KEY, null) ?: return mutableListOf()
        val out = mutableListOf<Entry>()
        runCatching {
            val arr = JSONArray(s)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val w = o.optString("w")
                if (w.isNotEmpty()) out.add(
                    if (o.optString("c").isNotEmpty() && o.optString("m").isNotEmpty() && o.optInt("n", 0) > 0)
                        Entry(w, o.optInt("f", 1), o.optLong("t", 0L), o.optString("c"), o.optString("m"),
                              o.optInt("n", 0), o.optLong("l", 0L))
                    else Entry(w, o.optInt("f", 1), o.optLong("t", 0L))
                )
            }
        }
        return out
    }

    /**
     * Writes code fields under the same condition readAll uses to accept them; apply() commits the
     * edit asynchronously.
     */
    private fun writeAll(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        for (e in list) {
            val o = JSONObject().put("w", e.word).put("f", e.freq).put("t", e.last)
            if (e.code.isNotEmpty() && e.codeCount > 0)
                o.put("c", e.code).put("m", e.form).put("n", e.codeCount).put("l", e.codeLast)
            arr.put(o)
        }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    // ── 公共读取接口（返回 word→衰减后权重 Map）────

    fun load(ctx: Context): Map<String, Int> = synchronized(LocalLearningPref.lock) {
        if (!LocalLearningPref.enabled(ctx)) return emptyMap()
        // Each weight is the decayed freq truncated to an integer with a floor of 1. For example,
        // freq 5 after 14 days gives 2.5, which becomes 2.
        weights(rows(ctx), System.currentTimeMillis())
    }

    // ── 纯函数加权/记录核心（无副作用） ──────

    internal fun weights(rows: List<LearnedRow>, now: Long): Map<String, Int> =
        rows.associate { it.word to decayed(Entry(it.word, it.freq, it.last), now).toInt().coerceAtLeast(1) }

    /**
     * Pure function that returns a new row list and leaves its input unchanged. A new word is
     * appended with freq 1, while an existing word is updated in place with freq + 1 and last =
     * now. Recording without a code keeps the word's stored code fields as they are.
     */
    internal fun recorded(rows: List<LearnedRow>, word: String, now: Long,
                          cap: Int = MAX_WORDS, code: String = "", form: String = ""): List<LearnedRow> {
        val list = rows.map(::entryOf).toMutableList()
        val hasCode = code.isNotEmpty() && form.isNotEmpty()
        val i = list.indexOfFirst { it.word == word }
        if (i < 0) {
            // Evicts the lowest decayed weight repeatedly until there is room for one more entry,
            // so a list already over cap shrinks to cap − 1 before the append.
            while (list.size >= cap && list.isNotEmpty()) list.remove(
                list.minByOrNull { decayed(it, now) } ?: break)
            list.add(if (hasCode) Entry(word, 1, now, code, form, 1, now) else Entry(word, 1, now))
        } else {
            val e = list[i]
            list[i] = if (hasCode) {
                // Switching to a different code halves the old count before adding one (7 becomes
                // 3 + 1 = 4). The result is capped at MAX_CODE_COUNT.
                val base = if (e.code == code) e.codeCount else e.codeCount / 2
                e.copy(freq = e.freq + 1, last = now, code = code, form = form,
                        codeCount = kotlin.math.min(MAX_CODE_COUNT, base + 1), codeLast = now)
            } else e.copy(freq = e.freq + 1, last = now)
        }
        return list.map { it.row() }
    }

    /** 全部词条行。 */
    fun rows(ctx: Context): List<LearnedRow> = readAll(ctx).map { it.row() }

    /** 合并云端条目入本地（read-merge-write），返回新增条数。 */
    fun mergeFromCloud(ctx: Context, cloud: List<LearnedRow>): Int = synchronized(LocalLearningPref.lock) {
        if (!LocalLearningPref.enabled(ctx)) return 0
        val before = readAll(ctx)
        // Cloud rows with empty words or words longer than 16 characters are dropped, matching the
        // length rule in record.
        val merged = MemoryMerge.mergeLearned(before.map { it.row() },
            cloud.filter { it.word.length in 1..16 }, MAX_WORDS)
        writeAll(ctx, merged.map(::entryOf))
        // Counts net growth only, so when eviction inside the merge offsets new words the result
        // can be 0.
        return (merged.size - before.size).coerceAtLeast(0)
    }

    // ── 写入 ────────────────────────────────────────────────

    /**
     * 记录一次候选词，参见文件顶部的时间加权频率规则。
     * 词语须非空且长度 ≤ 16；code 不是数字码时不记录 code/form。
     * 若 [LocalLearningPref.enabled] == false 直接 return。
     */
    fun record(ctx: Context, word: String, code: String = "", form: String = ""): Unit = synchronized(LocalLearningPref.lock) {
        if (!LocalLearningPref.enabled(ctx)) return
        if (word.isEmpty() || word.length > 16) return
        // Form is dropped along with a non-digit code, so recorded never receives a form without a
        // code.
        val c = if (MemoryMerge.isDigitCode(code)) code else ""
        val list = recorded(rows(ctx), word, System.currentTimeMillis(), MAX_WORDS, c, if (c.isEmpty()) "" else form)
        writeAll(ctx, list.map(::entryOf))
        dirtySinceSync = true
    }

    /** 清空全部词频数据。 */
    fun clear(ctx: Context) = synchronized(LocalLearningPref.lock) { prefs(ctx).edit().remove(KEY).apply() }

    /**
     * 给 ASR 的热词候选。
     *
     * 筛选条件：
     *  - freq >= [HOTWORD_MIN_FREQ]；
     *  - 词语长度 ∈ 2..4 且全为汉字（U+4E00..U+9FFF）；
     *  - [isKnownWord] 返回 false；
     *  - 按时间加权频率降序，不超过 [limit] 条。
     */
    fun hotwordCandidates(
        ctx: Context,
        limit: Int,
        isKnownWord: (String) -> Boolean,
    ): List<String> {
        // A non-positive limit returns before storage is read.
        if (limit <= 0) return emptyList()
        val now = System.currentTimeMillis()
        // The filters test raw freq while ordering uses decayed weight, so a word used three times
        // long ago qualifies but sorts below recently used words.
        return readAll(ctx).asSequence()
            .filter { it.freq >= HOTWORD_MIN_FREQ }
            .filter { it.word.length in 2..4 }
            .filter { it.word.all { ch -> ch.code in 0x4E00..0x9FFF } }
            .filterNot { isKnownWord(it.word) }
            .sortedByDescending { decayed(it, now) }
            .take(limit)
            .map { it.word }
            .toList()
    }
}
