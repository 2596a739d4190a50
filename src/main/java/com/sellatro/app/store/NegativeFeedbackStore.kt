/*
 * Counts how often each word was rejected and stores the counts as one JSON object in its own
 * preferences file. Counts are capped at MAX_COUNT per word and the map at MAX_WORDS words. Every
 * access holds LocalLearningPref.lock and checks LocalLearningPref.enabled. While local learning
 * is off, load returns empty and record does nothing, but stored counts stay until clear.
 */
package com.sellatro.app.store

import android.content.Context
import org.json.JSONObject

/**
 * 负反馈：被用户否决的词的累积{word: count}。
 *
 * 和 [PhraseStore] 走同一套生命周期，但**独立一份**：正反馈攒的是「领域词多半是哪些」，负反馈
 * 攒的是「模型容易把什么识别错」——两者语义不同。
 */
object NegativeFeedbackStore {

    private const val PREFS = "voiceflow_negative_feedback"
    private const val KEY = "counts_v1"

    /** 最多保留的词数；超出时保留计数最高的。 */
    private const val MAX_WORDS = 300
    /** 每词累积上限——钳住，防无限累积。 */
    const val MAX_COUNT = 20

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 当前累积{word: count}。坏数据当空。**本地学习关闭时不读不用**，返回空。 */
    fun load(ctx: Context): Map<String, Int> = synchronized(LocalLearningPref.lock) {
        if (!LocalLearningPref.enabled(ctx)) return emptyMap()
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyMap()
        return runCatching {
            val o = JSONObject(raw)
            val out = HashMap<String, Int>(o.length())
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                // optInt gives 0 for a value that is not a number, so such entries and any count
                // of zero or below are dropped.
                val v = o.optInt(k, 0)
                if (v > 0) out[k] = v
            }
            out
        }.getOrElse { emptyMap() }
    }

    /** 自增一个词的负反馈计数。本地学习已关则零副作用。 */
    fun record(ctx: Context, word: String) {
        synchronized(LocalLearningPref.lock) {
            if (!LocalLearningPref.enabled(ctx)) return
            if (word.isEmpty()) return
            // load takes the same lock again. JVM monitors are reentrant, so this nested entry
            // does not block.
            val current = load(ctx).toMutableMap()
            // For example, a word already at 20 stays at 20, and a new word starts at 1.
            current[word] = minOf((current[word] ?: 0) + 1, MAX_COUNT)
            // 超上限保留计数最高的 MAX_WORDS 个。
            val bounded = if (current.size > MAX_WORDS)
                // With 301 words, the top 300 by count are kept. Ties follow map iteration order,
                // so a new word at count 1 can itself be dropped.
                current.entries.sortedByDescending { it.value }.take(MAX_WORDS)
                    .associate { it.key to it.value }
            else current
            // A write failure is swallowed without logging.
            runCatching {
                prefs(ctx).edit().putString(KEY, JSONObject(bounded).toString()).apply()
            }
        }
    }

    /** 清掉所有负反馈计数。 */
    fun clear(ctx: Context) = synchronized(LocalLearningPref.lock) {
        // clear does not check the learning flag, so it still removes data while learning is off.
        prefs(ctx).edit().remove(KEY).apply()
    }
}
