/*
 * Keeps a learned memory of Chinese word pairs (prev → next) in SharedPreferences, with each pair
 * stored as a JSON array of prev, next, keyboard count, last-seen time and voice count. Each
 * method that changes data holds LocalLearningPref.lock while it reads the whole list through
 * readAll, edits it in memory and writes it back through writeAll. Scores and eviction strength
 * fade with a 14-day half-life measured from a row's last time. Keyboard writes set the two dirty
 * flags that signal a pending sync. Cloud merges go through MemoryMerge.mergePairs and put local
 * voice counts back afterwards.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 本地键盘搭配记忆（bigram），按 prev → next 记录。
 *
 * - **键盘学习** [record]：打字直录，写入后置 [dirtySinceSync] 与 [wordNextDirty]
 * - **语音学习** [recordVoice]：只累加行的 [Row.voiceCount]，不置 [dirtySinceSync]
 *
 * 评分 = 键盘分 + 语音分，语音分 = min([VOICE_SCORE_CAP], voiceCount / [VOICE_PER_POINT])，两边各自衰减后相加。
 *
 * 云端仅同步 count>0 的行（见 [rows]）；voiceCount 仅本地保存。
 *
 * 读取时 [KEY] 不存在则回退到 [KEY_V1]。
 */
object KeyboardPairStore {
    private const val PREFS = "voiceflow_kb_pairs"
    /**
     * writeAll writes only this key, so data read through the KEY_V1 fallback moves to this key on
     * the first write.
     */
    private const val KEY = "pairs_v2"
    private const val KEY_V1 = "pairs_v1"
    private const val MAX_PREV = 300           // 键盘 prev 数上限，超出时整组淘汰最弱 prev
    private const val MAX_NEXT_PER_PREV = 4    // 每个 prev 的 next 上限（键盘行与语音行共用）
    /** 仅语音行（count == 0）的 prev 数上限 */
    private const val MAX_PREV_VOICE = 200
    private const val MAX_WORD_LEN = 4
    private const val HALF_LIFE_MS = 1_209_600_000L   // 14 天半衰期

    /** [strength] 中语音项的权重 */
    private const val VOICE_WEIGHT = 0.5
    /** 语音命中每累积这么多次 +1 语音分 */
    private const val VOICE_PER_POINT = 2
    /** 单行语音分上限 */
    private const val VOICE_SCORE_CAP = 3
    /**
     * [record] 成功写入后置 true；语音 [recordVoice] 不置此旗。
     */
    @Volatile var dirtySinceSync: Boolean = false

    /**
     * [record] 成功写入后置 true。
     */
    @Volatile var wordNextDirty: Boolean = false

    /**
     * count counts keyboard hits and voiceCount counts voice hits; both decay from the single
     * shared last timestamp.
     */
    private data class Row(
        val prev: String, val next: String,
        val count: Int, val last: Long,
        val voiceCount: Int = 0,
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Accepts 1 to 4 characters, each in U+4E00..U+9FFF. Any ASCII character or a fifth character
     * makes it false.
     */
    fun validWord(w: String): Boolean =
        w.isNotEmpty() && w.length <= MAX_WORD_LEN && w.all { it.code in 0x4E00..0x9FFF }

    /**
     * Negative elapsed time is clamped to 0, so the factor stays at or below 1. For example, 28
     * days gives 0.25.
     */
    private fun decayFactor(last: Long, now: Long): Double =
        0.5.pow(((now - last).coerceAtLeast(0)).toDouble() / HALF_LIFE_MS)

    private fun decayed(r: Row, now: Long): Double = r.count * decayFactor(r.last, now)

    /** 淘汰用强度：衰减后键盘次数 + 封顶的语音项 */
    private fun strength(r: Row, now: Long): Double {
        val f = decayFactor(r.last, now)
        // Example: with count 3, voiceCount 10 and an age of 14 days (f = 0.5), the result is 1.5
        // + min(3, 10·0.5·0.5 = 2.5) = 4.0.
        return r.count * f + (r.voiceCount * f * VOICE_WEIGHT).coerceAtMost(VOICE_SCORE_CAP.toDouble())
    }

    /** 排序分：键盘分 + 语音分；有键盘记录的行至少为 1 */
    private fun scoreOf(r: Row, now: Long): Int {
        val f = decayFactor(r.last, now)
        // Example: with count 3, voiceCount 7 and f = 0.5, kb = round(1.5) = 2, spoken =
        // round(3.5) = 4, voice = 4/2 = 2, and the score is 4.
        val kb = (r.count * f).roundToInt()
        val spoken = (r.voiceCount * f).roundToInt()
        val voice = (spoken / VOICE_PER_POINT).coerceAtMost(VOICE_SCORE_CAP)
        // A keyboard row that has decayed to 0 still scores 1. A voice-only row can fall to 0, and
        // load then drops it.
        return (kb + voice).coerceAtLeast(if (r.count > 0) 1 else 0)
    }

    private fun readAll(ctx: Context): MutableList<Row> {
        val p = prefs(ctx)
        // If neither key exists, the result is an empty list.
        val raw = p.getString(KEY, null) ?: p.getString(KEY_V1, null) ?: return mutableListOf()
        val out = mutableListOf<Row>()
        // A JSON parse error stops the loop, and the rows read up to that point are still
        // returned.
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val r = arr.optJSONArray(i) ?: continue
                if (r.length() < 4) continue
                val prev = r.optString(0); val next = r.optString(1)
                if (prev.isEmpty() || next.isEmpty()) continue
                // A missing count defaults to 1, last to 0 and voiceCount to 0, so four-element
                // rows load with no voice data.
                out.add(Row(prev, next, r.optInt(2, 1), r.optLong(3, 0), r.optInt(4, 0)))
            }
        } catch (_: Throwable) {}
        return out
    }

    private fun writeAll(ctx: Context, rows: List<Row>) {
        val arr = JSONArray()
        for (r in rows) {
            // Rows with neither keyboard nor voice hits are dropped here.
            if (r.count <= 0 && r.voiceCount <= 0) continue
            arr.put(JSONArray().put(r.prev).put(r.next).put(r.count)
                .put(r.last).put(r.voiceCount))
        }
        // apply() commits in memory at once and writes to disk in the background.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    /** 全量：{prev:{next:score}}，只含 score>0 的项。 */
    fun load(ctx: Context): Map<String, Map<String, Int>> =
        synchronized(LocalLearningPref.lock) {
            // When learning is disabled, the result is empty and storage is not read.
            if (!LocalLearningPref.enabled(ctx)) return emptyMap()
            val now = System.currentTimeMillis()
            readAll(ctx).groupBy { it.prev }.mapValues { (_, grp) ->
                grp.associate { it.next to scoreOf(it, now) }.filter { it.value > 0 }
            }.filter { it.value.isNotEmpty() }
        }

    /**
     * Takes no lock and ignores the enabled flag. Voice-only rows and voiceCount are left out.
     */
    fun rows(ctx: Context): List<PairRow> =
        readAll(ctx).filter { it.count > 0 }
            .map { PairRow(it.prev, it.next, it.count, it.last) }

    /**
     * 把云端搭配合并进本地，保留本地各行的 voiceCount；返回新增行数。
     */
    fun mergeFromCloud(ctx: Context, cloud: List<PairRow>): Int =
        synchronized(LocalLearningPref.lock) {
            if (!LocalLearningPref.enabled(ctx)) return 0
            val cur = readAll(ctx)
            val before = cur.size
            data class Key(val p: String, val n: String)
            val keyOf = { p: String, n: String -> Key(p, n) }
            // Saves the voice counts by pair so they can be put back onto the merged rows, which
            // carry none.
            val vcountByKey = cur.associate { keyOf(it.prev, it.next) to it.voiceCount }
            val local = cur.map { PairRow(it.prev, it.next, it.count, it.last) }
            // Uses the same rules as record: valid words only, and prev must differ from next.
            val filteredCloud = cloud.filter {
                validWord(it.prev) && validWord(it.next) && it.prev != it.next
            }
            val merged = MemoryMerge.mergePairs(
                local, filteredCloud,
                MAX_NEXT_PER_PREV, MAX_PREV,
            )
            // A merged pair with no local entry gets voiceCount 0.
            val rows = merged.map {
                Row(it.prev, it.next, it.count, it.last,
                    vcountByKey[keyOf(it.prev, it.next)] ?: 0)
            }
            writeAll(ctx, rows)
            // Returns the growth in row count, never below 0. If the merge evicted more rows than
            // it added, the result is 0.
            return (rows.size - before).coerceAtLeast(0)

        }

    /**
     * 键盘 bigram 写入入口：已有行 count+1，否则新建行，必要时淘汰最弱行或最弱 prev。
     */
    fun record(ctx: Context, prev: String, next: String): Unit =
        synchronized(LocalLearningPref.lock) {
            if (!LocalLearningPref.enabled(ctx)) return
            if (!validWord(prev) || !validWord(next) || prev == next) return
            val now = System.currentTimeMillis()
            val rows = readAll(ctx)
            val i = rows.indexOfFirst { it.prev == prev && it.next == next }
            if (i >= 0) {
                // Refreshing last also resets the decay of this row's voiceCount.
                rows[i] = rows[i].copy(count = rows[i].count + 1, last = now)
            } else {
                val getRows = rows.filter { it.prev == prev }
                // The next cap includes voice-only rows, so one of them can be evicted to make
                // room.
                if (getRows.size >= MAX_NEXT_PER_PREV) {
                    val weakest = getRows.minByOrNull { strength(it, now) }
                    if (weakest != null) rows.remove(weakest)
                }
                // This applies only when prev has no rows left. The cap counts only prevs that
                // have a keyboard row.
                if (rows.none { it.prev == prev } &&
                    rows.filter { it.count > 0 }.map { it.prev }.distinct().size >= MAX_PREV
                ) {
                    val weak = rows.filter { it.count > 0 }.minByOrNull { strength(it, now) }
                    // Every row of the weakest keyboard row's prev is removed, voice rows included.
                    if (weak != null) rows.removeAll { it.prev == weak.prev }
                }
                rows.add(Row(prev, next, 1, now))
            }
            writeAll(ctx, rows)
            // The flags are set only after the write has been queued, and an early return leaves
            // them unchanged.
            dirtySinceSync = true
            wordNextDirty = true
        }

    /**
     * 批量记录语音识别出的 (prev, next)，只累加 voiceCount，一次写盘。
     *
     * 封顶：
     * - 行数：[MAX_NEXT_PER_PREV]（与键盘行共用；满时只逐出仅语音的最弱行）
     * - prev 数：[MAX_PREV_VOICE] 仅计仅语音的 prev
     */
    fun recordVoice(ctx: Context, pairs: List<Pair<String, String>>): Unit =
        synchronized(LocalLearningPref.lock) {
            if (!LocalLearningPref.enabled(ctx)) return
            if (pairs.isEmpty()) return
            val now = System.currentTimeMillis()
            val rows = readAll(ctx)
            var batchChanged = false
            for ((prev, next) in pairs) {
                if (!validWord(prev) || !validWord(next) || prev == next) continue
                val i = rows.indexOfFirst { it.prev == prev && it.next == next }
                if (i >= 0) {
                    // A voice hit also moves last forward, which delays the decay of the row's
                    // keyboard count.
                    rows[i] = rows[i].copy(last = now, voiceCount = rows[i].voiceCount + 1); batchChanged = true
                } else {
                    val r = rows.filter { it.prev == prev }
                    if (r.size >= MAX_NEXT_PER_PREV) {
                        // 同 prev 已满时只逐出「仅语音」最弱行；没有则跳过该对，不挤占键盘 bigram
                        val weakest =
                            r.filter { it.count == 0 }.minByOrNull { strength(it, now) }
                        // If the group is full of keyboard rows, this pair is skipped and nothing
                        // is written for it.
                        if (weakest != null) rows.remove(weakest) else continue
                    }
                    // A prev counts here if it has any voice-only row, even when it also has
                    // keyboard rows.
                    val voicePrevsBefore = rows.filter { it.count == 0 }.map { it.prev }.distinct()
                    if (rows.none { it.prev == prev } && voicePrevsBefore.size >= MAX_PREV_VOICE) {
                        val weak = rows.filter { it.count == 0 }.minByOrNull { strength(it, now) }
                        // Keyboard rows of the evicted prev are kept.
                        if (weak != null) rows.removeAll { it.prev == weak.prev && it.count == 0 }
                    }
                    // A new voice row starts with count 0, so rows() and cloud sync leave it out.
                    rows.add(Row(prev, next, 0, now, 1))
                    batchChanged = true
                }
            }
            // A batch in which every pair was invalid or skipped causes no write.
            if (batchChanged) writeAll(ctx, rows)
        }

    /** 清掉语音分、保留键盘分（若该行仅语音则删除）。 */
    fun clearVoice(ctx: Context): Unit = synchronized(LocalLearningPref.lock) {
        val rows = readAll(ctx)
        // Returns without writing when there are no voice counts to clear.
        if (rows.none { it.voiceCount > 0 }) return
        val out = rows.mapNotNull { row ->
            if (row.count > 0) row.copy(voiceCount = 0) else null
        }
        // Clearing voice data sets neither dirty flag, because voice counts are not synced.
        writeAll(ctx, out)
    }

    /** 有 voiceCount>0 的行数 */
    fun voiceRowCount(ctx: Context): Int =
        readAll(ctx).count { it.voiceCount > 0 }

    /**
     * 清空本地键盘搭配记忆。
     */
    fun clear(ctx: Context): Unit = synchronized(LocalLearningPref.lock) {
        // Removes both keys so the KEY_V1 fallback cannot bring back old data. The dirty flags
        // stay unchanged.
        prefs(ctx).edit().remove(KEY).remove(KEY_V1).apply()
    }
}
