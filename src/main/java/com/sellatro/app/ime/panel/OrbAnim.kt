/*
 * Computes voice orb sizes and alphas one frame at a time; callers read the public fields after
 * each step. stepWave samples the mic level at a fixed interval through sampleLevel, then smooths
 * it into vol and barsShown. stepSweep ignores the mic and drives fillP from a progress value.
 * readyAtMs and sweepP0 each latch on their first use.
 */
package com.sellatro.app.ime.panel

import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * 语音球动画状态（纯逻辑，不碰 UI/渲染）：波形阶段随麦克风电平缩放，转写阶段扫动填充。
 */
internal class OrbAnim(val startW: Float, val startH: Float) {
    // ==== 对外可读状态 ====
    var w = startW; var h = startH
    var haloA = 0f; var haloR = 0f
    var labelA = 0f; var barsA = 0f
    var fillP = 0f                 // 转写填充进度 0..1
    var barsLive = false           // 为真时柱形跟随实时电平

    // ==== 内部状态 ====
    var startMs = -1L
    var readyAtMs = -1L
    var lastMs = 0L
    var sampleAccMs = 0f

    // 麦克风音量包络
    var peakDb = -20f              // 自适应最大值 dB（衰减跟踪）
    var lv = 0f                    // 当前包络 0..1
    var vol = 0f                   // 平滑后的音量

    // 7 根柱的目标高度与显示高度
    val barTargets = FloatArray(7)
    val barsShown = FloatArray(7)

    /**
     * 转写填充起点进度：首次进入填充阶段时取当前进度（至多 0.9）。
     */
    var sweepP0 = -1f

    /**
     * 波形阶段单帧推进：按约 15Hz 采样电平，用 `1 - exp(-dt/tau)` 平滑音量与柱高，
     * 并计算球尺寸、光环与柱透明度。
     */
    fun stepWave(now: Long, t: Float, dt: Float, raw: Float, ready: Boolean) {
        sampleAccMs += dt
        // Drains the accumulated time in 66.67 ms steps. A 150 ms frame therefore samples twice,
        // reusing the same raw value, and keeps a 16.67 ms remainder.
        while (sampleAccMs >= 66.666664f) {
            sampleAccMs -= 66.666664f
            sampleLevel(raw)
        }
        // A rising level uses a 45 ms time constant and a falling one uses 160 ms, giving a fast
        // attack and a slow release. At dt = 16 a rise moves about 30% of the gap.
        val alpha = 1f - exp(-dt / (if (lv > vol) 45f else 160f))
        vol += (lv - vol) * alpha
        for (i in barTargets.indices) {
            val ba = 1f - exp(-dt / (if (barTargets[i] > barsShown[i]) 35f else 90f))
            barsShown[i] += (barTargets[i] - barsShown[i]) * ba
        }

        var ro = 0f  // 就绪后的展开进度
        val expandP = easeOutBack(t / 420f, 1.5f)
        w = lerp(startW, 96f, expandP)
        h = lerp(startH, 96f, expandP)
        if (ready && t >= 420f) {
            // Latches the first ready frame after the 420 ms expansion. Afterwards barsLive stays
            // true even if ready turns false.
            if (readyAtMs < 0L) readyAtMs = now
            ro = (now - readyAtMs) / 320f
            val sk = easeOutBack(ro, 1.4f)
            val r = lerp(96f, 104f, sk)
            val s = 1f + vol * 0.07f
            w = r * s; h = r * s
        }
        haloA = easeOut(ro)
        haloR = w / 2f + 4f + vol * 18f  // 光环随音量放大
        barsA = easeOut((t - 120f) / 220f)
        barsLive = readyAtMs >= 0L  // 就绪后柱形跟随实时电平
        fillP = 0f                      // 波形阶段不填充
        labelA = 0f                     // 波形阶段不显示文案
    }

    /**
     * 采样一次麦克风电平（raw ∈ [0,1]）→ dB → 自适应窗口 → 0..1，写入 [lv]，
     * 并按 ORB_BAR_GAINS 与随机扰动设置柱目标。
     */
    fun sampleLevel(raw: Float) {
        var u = 0f
        if (raw > 0.0005f) {
            val db = 20f * log10(raw)
            peakDb = max(db, peakDb - 0.35f)
            // The peak is clamped to [-40, -16] dB, then 54 is added, with a minimum span of 8.
            // With a peak of -30 the span is 24, so db -42 maps to 12/24 = 0.5.
            val span = max(min(-16f, max(peakDb, -40f)) + 54f, 8f)
            u = clamp01((db + 54f) / span)
        }
        lv = u
        // 柱目标：按 ORB_BAR_GAINS 权重 + 轻随机扰动
        for (i in barTargets.indices) {
            val jitter = 0.5f + 0.5f * Random.nextFloat()
            barTargets[i] = ORB_BAR_GAINS[i] * u * jitter
        }
    }

    /**
     * 转写阶段单帧推进：先收缩为圆，560ms 后展开为胶囊并按进度填充，文案渐显、柱形渐隐。
     */
    fun stepSweep(t: Float, progress: Float) {
        val shrink = easeOut(t / 260f)
        val d = lerp(104f, 96f, shrink)
        haloA = 1f - shrink; haloR = d / 2f + 4f
        if (t < 560f) {
            w = d; h = d; fillP = 0f
        } else {
            val ft = t - 560f
            val ex = easeOutBack(ft / 420f, 1.2f)
            w = lerp(96f, 146f, ex)
            h = lerp(96f, 64f, ex)
            // Latched on the first frame past 560 and capped at 0.9, so the divisor is at least
            // 0.1. If progress is 0.4 at entry, progress 0.7 gives a fill of 0.3/0.6 = 0.5.
            if (sweepP0 < 0f) sweepP0 = min(0.9f, clamp01(progress))
            fillP = clamp01((clamp01(progress) - sweepP0) / (1f - sweepP0))
        }
        // The label fades in from t = 300 while the bars fade out as its complement.
        labelA = easeOut((t - 300f) / 180f); barsA = 1f - labelA; barsLive = false
    }
}
