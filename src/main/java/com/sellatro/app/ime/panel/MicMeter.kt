package com.sellatro.app.ime.panel

import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sin

class MicMeter {
    fun reset() { buf.fill(0f); peakDb = -54f; idlePhase = 0f; setupEcho = true }

    /**
     * Maps one raw amplitude sample to five bar heights. Each bar echoes an older sample through
     * MIC_BAR_DELAYS, so those entries must stay below 6, the size of buf.
     */
    fun push(raw: Float): FloatArray {
        // At or below 0.0005, raw counts as silence, which also keeps log10 away from zero.
        val level = if (raw <= 0.0005f) 0f
        else {
            val db = 20f * log10(raw)
            // The peak jumps up at once and falls 0.35 dB per sample. With peakDb at -20 the span
            // is 34, so a -37 dB sample gives level 0.5.
            peakDb = max(db, peakDb - 0.35f)
            // 自适应窗口：峰值限定在 [-40, -16] dB，下限 -54 dB
            val span = max(peakDb.coerceIn(-40f, -16f) + 54f, 8f)
            ((db + 54f) / span).coerceIn(0f, 1f)
        }
        for (i in buf.size - 1 downTo 1) buf[i] = buf[i - 1]  // 整体右移，新值写入 0 号位
        buf[0] = level
        idlePhase += 0.09f
        if (idlePhase > 2000f * PI.toFloat()) idlePhase = 0f  // 防 float 精度累积
        setupEcho = buf.all { it <= 0.001f }  // 历史全无声即为呼吸状态
        val out = FloatArray(5)
        for (i in out.indices) {
            val echo = buf[MIC_BAR_DELAYS[i]] * MIC_BAR_GAINS[i]
            // 空闲呼吸起伏，与实时电平取较大者
            val idle = MIC_BAR_GAINS[i] * 0.42f * (0.5f + 0.5f * sin(idlePhase * IDLE_SPEEDS[i] + IDLE_PHASES[i]))
            out[i] = max(echo, idle)
        }
        return out
    }

    /** 历史电平全部无声时为 true */
    val breathing: Boolean get() = setupEcho

    private val buf = FloatArray(6)
    private var peakDb = -54f
    private var idlePhase = 0f
    private var setupEcho = true
}
