/*
 * Feeds dictation history incrementally into the on-device voice statistics. build checks the
 * switches, then buildInner keeps dictate records with non-blank text and diffs them against a
 * cursor stored in SharedPreferences. It then either processes only the added records or clears
 * the three voice stores and replays every eligible record. Extracted terms, pairs and dictated
 * word counts go to the stores and are pushed into PinyinEngine, and the cursor is saved last.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.learn.DictatedWords
import com.sellatro.app.learn.LearningSource
import com.sellatro.app.learn.VoiceHistoryCursor
import com.sellatro.app.learn.VoiceTermExtractor

/**
 * 语音历史 → 端侧索引：
 *  1. 专有名词（[VoiceTermStore]）；
 *  2. 识读词 + 共现（[DictatedWordStore] / [KeyboardPairStore.recordVoice]）。
 *
 * **增量**：按 [VoiceHistoryCursor] 只消费新增的听写记录；记录被改动或删除时
 * 说明不是纯追加，三份语音侧统计一并清空、按现库重建。
 */
object VoiceIndexBuilder {

    private const val TAG = "VoiceIndex"
    private const val PREFS = "voiceflow_voice_index"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_CURSOR = "cursor_v1"
    private const val TASK_DICTATE = "dictate"

    data class Report(
        val totalRecords: Int,
        val eligible: Int,
        val consumed: Int,
        val rebuilt: Boolean,
        val terms: Int,
        val pairs: Int,
    ) {
        /**
         * Records dropped by the dictate/non-blank filter; for example, 10 total with 7 eligible
         * gives 3.
         */
        val skipped: Int get() = totalRecords - eligible
        override fun toString() =
            "记录 $totalRecords 条，可学 $eligible 条，本次消费 $consumed 条" +
                (if (rebuilt) "（全量重建）" else "") + "，产出词 $terms、搭配 $pairs"
    }

    private val EMPTY = Report(0, 0, 0, false, 0, 0)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to true, so building runs until it is explicitly turned off.
     */
    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, true)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply()
    }

    /**
     * 增量构建。总开关 / 语音源关闭 / 未载入词库时静默跳过；异常时本轮返回空报告。
     */
    fun build(ctx: Context): Report {
        // Of these early exits, only the voice-source check has a side effect: it wipes data via
        // forget. The others just return EMPTY.
        if (!LocalLearningPref.enabled(ctx)) return EMPTY
        // 语音源被关闭时，清掉曾经由它产生的统计和水位。
        if (LearningSource.VOICE !in RankModelStore.enabledSources(ctx)) {
            forget(ctx); return EMPTY
        }
        if (!isEnabled(ctx)) return EMPTY
        if (!PinyinEngine.isCoreLoaded()) return EMPTY

        // If an exception is thrown before saveCursor, the stored cursor stays unchanged, so the
        // same records are seen again next round.
        return runCatching { buildInner(ctx) }
            .onFailure { Log.w(TAG, "建语音索引失败，这一轮跳过", it) }
            .getOrDefault(EMPTY)
    }

    private fun buildInner(ctx: Context): Report {
        val all = DictationRecordStore.all(ctx)
        val eligible = all.filter { it.task == TASK_DICTATE && it.recognizedText.isNotBlank() }
        val cursor = VoiceHistoryCursor.deserialize(prefs(ctx).getString(KEY_CURSOR, null))
        // Records are keyed by id, and recognizedText is the content compared against the cursor.
        val delta = cursor.diff(eligible, { it.id }, { it.recognizedText })
        // Any revision or removal forces a full replay; for example, one edited record among 50
        // reprocesses all 50.
        val rebuilt = delta.revised.isNotEmpty() || delta.removed.isNotEmpty()

        // 有改动或删除：清空语音侧统计后按全部可学记录重建。
        val batch = if (rebuilt) {
            KeyboardPairStore.clearVoice(ctx)
            VoiceTermStore.clear(ctx)
            DictatedWordStore.clear(ctx)
            eligible
        } else {
            delta.added
        }

        // After a rebuild with nothing left to replay, the stores are already cleared, so the
        // engine's dictated data is emptied to match.
        if (batch.isEmpty()) {
            if (rebuilt) {
                PinyinEngine.restoreDictated(emptyMap())
                PinyinEngine.restoreDictatedPairs(emptyMap())
            }
            saveCursor(ctx, rebuilt, delta.next, eligible)
            return Report(all.size, eligible.size, 0, rebuilt, 0, 0)
        }

        // Dictionary contacts are passed as a set lookup, alongside PinyinEngine's known-word
        // check.
        val contributions = VoiceTermExtractor.extract(
            batch.map { it.id to it.recognizedText },
            PinyinEngine::isKnownWord,
            DictionaryStore.load(ctx).contacts.toSet()::contains,
        )
        VoiceTermStore.record(ctx, contributions.map { it.term })
        // Only contributions that have a prev term become voice pairs of (prev, term).
        KeyboardPairStore.recordVoice(ctx, contributions.mapNotNull { c -> c.prev?.let { it to c.term } })

        val texts = batch.map { it.recognizedText }
        // The engine is reloaded from the value that DictatedWordStore.add returns, not from this
        // batch alone.
        PinyinEngine.restoreDictated(
            DictatedWordStore.add(ctx, DictatedWords.count(texts, PinyinEngine::dictatedLogProb))
        )
        PinyinEngine.restoreDictatedPairs(DictatedWordStore.addPairs(ctx, DictatedWords.charPairs(texts)))

        // The cursor is saved only after the stores and the engine have been updated.
        saveCursor(ctx, rebuilt, delta.next, eligible)

        val report = Report(
            totalRecords = all.size,
            eligible = eligible.size,
            consumed = batch.size,
            rebuilt = rebuilt,
            terms = contributions.map { it.term }.distinct().size,
            pairs = contributions.count { it.prev != null },
        )
        Log.i(TAG, report.toString())
        return report
    }

    /** 重建时按全部可学记录重新生成水位，否则沿用增量结果。 */
    private fun saveCursor(
        ctx: Context,
        rebuilt: Boolean,
        incremental: VoiceHistoryCursor,
        eligible: List<DictationRecord>,
    ) {
        val next = if (rebuilt) {
            // After a rebuild, the cursor is recomputed from an empty one, so every eligible
            // record is marked consumed.
            VoiceHistoryCursor.EMPTY.diff(eligible, { it.id }, { it.recognizedText }).next
        } else {
            incremental
        }
        prefs(ctx).edit().putString(KEY_CURSOR, next.serialize()).apply()
    }

    /** 清空语音侧三份统计并丢弃水位。 */
    fun forget(ctx: Context) {
        // Same clearing as a rebuild, plus resetting the engine and removing the cursor, so the
        // next build replays everything.
        KeyboardPairStore.clearVoice(ctx)
        VoiceTermStore.clear(ctx)
        DictatedWordStore.clear(ctx)
        PinyinEngine.restoreDictated(emptyMap())
        PinyinEngine.restoreDictatedPairs(emptyMap())
        prefs(ctx).edit().remove(KEY_CURSOR).apply()
    }

    /** 当前已消费语音记录条数。 */
    fun cursorSize(ctx: Context): Int =
        VoiceHistoryCursor.deserialize(prefs(ctx).getString(KEY_CURSOR, null)).size
}
