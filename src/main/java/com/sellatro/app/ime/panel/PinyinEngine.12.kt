package com.sellatro.app.ime.panel

import android.util.Log
import kotlin.math.max

object PinyinEngine {

    @Volatile internal var k26LmOff = false
    /** 语音词 Top-N:默认 5 */
    @Volatile internal var k26LmTop = 5
    /** 换词惩罚 penalty:默认 0.5 */
    @Volatile internal var k26LmPenalty = 0.5
    @Volatile internal var k26LmCapture: ((String, String, List<String>, DoubleArray) -> Unit)? = null

    @Volatile private var lmSource: T9LmSource? = null

    /** 数字 LM 复排单次统计:码长/缺失条数/补齐等待ms/是否成功 */
    class LmRerankStat(val digits: Int, val missing: Int, val waitMs: Double, val ok: Boolean)
    @Volatile private var lastLmStat: LmRerankStat? = null

    /**
     * 用上下文 LM 给 slots 所指候选打分:缺分的先 fill 补齐,补不齐返回 null;
     * 否则把 LM 特征拼到候选特征后交给 model 评分。
     */
    private fun lmScores(
        out: List<PyCandidate>, seq: String, ctx: String, slots: List<Int>,
        feats: List<DoubleArray>, model: T9RankModel
    ): DoubleArray? {
        val src = lmSource ?: return null
        val texts = slots.map { out[it].text }
        var v = texts.map { src.get(ctx, it) }
        val miss = v.count { it == null }
        var wait = 0.0
        if (miss > 0) {
            val t0 = System.nanoTime()
            val ok = src.fill(ctx, texts)
            wait = (System.nanoTime() - t0) / 1e6
            // Logging only happens when the source, or its base for T9LmDual, is a T9LmScorer.
            val sc = ((src as? T9LmDual)?.base ?: src) as? T9LmScorer
            if (sc != null) {
                Log.i(
                    "VF_LM",
                    "fill 码长%d 候选%d 缺%d 次数%d T%d S%d 用时%.1fms ok=%s".format(
                        seq.length, texts.size, miss, sc.lastCalls, sc.lastT, sc.lastS, wait, ok
                    )
                )
            }
            v = texts.map { src.get(ctx, it) }
            // A failed fill or any still-missing score drops the whole rerank, and the stat
            // records ok=false.
            if (!ok || v.any { it == null }) {
                lastLmStat = LmRerankStat(seq.length, miss, wait, false)
                return null
            }
        }
        lastLmStat = LmRerankStat(seq.length, miss, wait, true)
        val l = DoubleArray(slots.size) { v[it]!![0] }
        val l0 = DoubleArray(slots.size) { v[it]!![1] }
        // Gain is the first LM value minus the second, e.g. l=-12, l0=-15 gives gain 3; for "你好"
        // nn=2, so l/nn=-6.
        val gain = DoubleArray(slots.size) { l[it] - l0[it] }
        val lmax = l.max()
        val gmax = gain.max()
        // The last three features are relative: to the batch best, and to the candidate in slot 0.
        // Slots must be non-empty, since max() and gain[0] need an element.
        val first = gain[0]
        return DoubleArray(slots.size) { i ->
            val nn = max(1, texts[i].length).toDouble()
            val f = feats[slots[i]] + doubleArrayOf(
                ctx.length.toDouble(), l[i] / nn, l0[i] / nn, gain[i], gain[i] / nn,
                l[i] - lmax, gain[i] - gmax, gain[i] - first
            )
            model.score(f)
        }
    }

}
