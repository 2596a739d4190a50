/*
 * Turns a panel width in dp into split-keyboard geometry: geom decides whether to split, takes a
 * gap from gapFor, and gives the keys half of the rest, capped, with the finder getting what
 * remains.
 */
package com.sellatro.app.ime.panel

// 分体布局纯函数（零 Android 依赖）。

const val SPLIT_KEYS_MAX_DP = 380f
const val SPLIT_MIN_PANEL_DP = 560f
const val SPLIT_MIN_WIDTH_DP = 680f
const val VOICE_ZONE_MAX_DP = 400f
const val SPLIT_LETTER_GAP_WEIGHT = 1.6f

// 不分体且面板够宽时键盘只占 70% 宽，否则铺满。
fun keyboardWidthPct(panelWidth: Float, splitActive: Boolean): Float =
    if (!splitActive && panelWidth >= SPLIT_MIN_WIDTH_DP) 0.7f else 1.0f

object SplitLayout {
    // 间距取面板宽的 4%（四舍五入），下限 16。
    fun gapFor(panelWidth: Float): Float =
        maxOf(16f, Math.round(0.04f * panelWidth).toFloat())

    // geom：
    // - keys = floor((panel − gap) / 2)，上限 SPLIT_KEYS_MAX_DP；找词区取剩余宽度
    // - mode 三态 off/on/auto（默认 auto）；auto 下面板窄于 SPLIT_MIN_PANEL_DP 则不分体
    fun geom(keysOnLeft: Boolean, panelWidth: Float, mode: String = "auto"): SplitGeom {
        // Any mode string other than off or on acts as auto.
        if (mode == "off" || (mode != "on" && panelWidth < SPLIT_MIN_PANEL_DP)) {
            return SplitGeom(false, 0f, keysOnLeft, 0f, 0f)
        }
        val gap = gapFor(panelWidth)
        // E.g. panel 800: gap 32, keys floor(768/2)=384 capped to 380, finder 800−380−32=388.
        val keys = minOf(kotlin.math.floor((panelWidth - gap) / 2f), SPLIT_KEYS_MAX_DP)
        return SplitGeom(
            true, keys, keysOnLeft,
            panelWidth - keys - gap, gap,
        )
    }
}
