/*
 * Turns raw amplitude samples into bar heights. Each push converts the sample to a 0..1 level on
 * an adaptive dB range, shifts it into an eight-slot history, and maps each bar to a delayed,
 * gain-scaled entry.
 */
package com.sellatro.app.ime.panel

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** 实时包络：环形滚动 + 各柱延迟/增益错位 ⇒ 声音在不同位置的柱上错峰显现。 */
class HoldWaveMeter {
    private var peakDb = -54f
    /**
     * Eight slots are needed so that 7, the largest value in BAR_DELAYS, is a valid index.
     */
    private val history = FloatArray(8)
    private var idlePhase = 0f

    /** 历史电平全部接近 0 时为 true：按住区域用微微起伏的呼吸动画兜底。 */
    var breathing = true
        private set

    fun reset() {
        history.fill(0f)
        peakDb = -54f
        idlePhase = 0f
        breathing = true
    }

    /** @param raw 原始音量幅值。返回各长条 0..1 高度。 */
    fun push(raw: Float): FloatArray {
        val level = if (raw <= 0.0005f) {
            0f
        } else {
            val db = 20f * log10(raw)
            // 滚动自适应量程：峰值缓慢回落，量程跟着当前说话音量收束
            peakDb = maxOf(db, peakDb - 0.35f)
            val lo = -54f
            // For example, starting from peakDb -54, a sample at -30 dB sets peakDb to -30 and hi
            // to -30, which gives (−30+54)/24 = 1; a later sample at -42 dB gives about 0.5.
            val hi = min(-16f, max(peakDb, lo + 14f))
            min(1f, max(0f, (db - lo) / max(hi - lo, 8f)))
        }
        var i = history.size - 1
        while (i > 0) {
            history[i] = history[i - 1]
            i--
        }
        history[0] = level
        idlePhase += 0.09f
        if (idlePhase > 6283.1855f) {
            idlePhase = 0f
        }
        // This becomes true only after eight silent pushes in a row.
        breathing = history.all { it <= 0.001f }
        return FloatArray(N_BARS) { k ->
            val live = history[BAR_DELAYS[k]] * BAR_GAINS[k]
            val idle = BAR_GAINS[k] * IDLE_AMP * (0.5f + 0.5f * sin(idlePhase * (0.85f + (k % 5) * 0.11f) + k * 0.9f))
            // Taking max keeps the idle ripple as a floor under the live level.
            max(live, idle)
        }
    }
}
