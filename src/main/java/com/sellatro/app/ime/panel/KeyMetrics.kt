/*
 * Derives key and panel sizes in dp. Key height comes from a clamped scale, and the corner-symbol
 * sizes scale in proportion to KEY_H_BASE, with minimums. Label fonts are capped by the key height
 * and shrunk to fit the cap width using an em estimate. Panel height adds the padding, the top
 * slot or the height-adjust bar, and four key rows with their gaps, and never goes below
 * MIN_PANEL_CONTENT_DP.
 */
package com.sellatro.app.ime.panel

import kotlin.math.floor
import kotlin.math.max

const val HEIGHT_ADJUST_BAR_DP = 68f
const val KEY_AREA_TOP_PAD_DP = 0f
const val KEY_BODY_BOTTOM_PAD_DP = 5.7f
const val KEY_INSET_FULL = 2f
const val KEY_INSET_NINE = 3f
const val KEY_ROW_GAP_DP = 6.6f
const val MIN_PANEL_CONTENT_DP = 236f
const val PANEL_TOP_PAD_DP = 6f
const val TOP_SLOT_DP = 56f

/** 字号与位置按键高等比缩放的基准键高。 */
const val KEY_H_BASE = 50
const val KEY_LABEL_FONT_MIN = 9
/** 键上角小符号的基准字号。 */
private const val KEY_SUP_FONT_BASE = 11
private const val KEY_SUP_FONT_MIN = 9
private const val KEY_SUP_TOP_MIN = 2

/** 四舍五入（.5 进位）。 */
private fun roundHalfUp(v: Float) = Math.round(v)

/** 键上角小符号字号：按键高等比缩放。 */
fun keySupFont(keyH: Int) = max(KEY_SUP_FONT_MIN, roundHalfUp(KEY_SUP_FONT_BASE * keyH / KEY_H_BASE.toFloat()))
/** 小符号顶部位置：按键高等比缩放。 */
fun keySupTop(baseTop: Int, keyH: Int) = max(KEY_SUP_TOP_MIN, roundHalfUp(baseTop * keyH / KEY_H_BASE.toFloat()))

/** 主标签字号：不超过键高扣除上下小符号区域后的高度。 */
fun keyLabelFont(baseFont: Int, keyH: Int): Int {
    // For keyH 54: supTop is round(3.24) = 3 and supFont is round(11.88) = 12, so supBottom is 15
    // and the label font is capped at 54 − 30 = 24.
    val supBottom = keySupTop(3, keyH) + keySupFont(keyH)
    return baseFont.coerceAtMost(keyH - supBottom * 2)
}

/** 文本的全角 em 宽：码点低于 U+2000 的字符计 0.55em，其余（含代理对）计 1em。 */
fun textEmWidth(text: String): Float {
    var em = 0f
    var i = 0
    while (i < text.length) {
        val cp = text[i].code
        // A high surrogate followed by another char counts as one 1em glyph; a lone one at the end
        // falls through and also counts 1em.
        if (cp in 0xD800 until 0xDC00 && i + 1 < text.length) {
            // 代理对按一个全角字计
            i += 2
            em += 1f
            continue
        }
        em += if (cp < 0x2000) 0.55f else 1f
        i++
    }
    return em
}

/** 按键帽可用宽度推导字号，夹在 [KEY_LABEL_FONT_MIN]..base 之间。 */
fun keyCapFontByWidth(base: Int, label: String, capWidthDp: Float, insetDp: Float): Int {
    // For example, with cap 40, inset 2 and label "ABC" (1.65em), avail is 32 and the font is
    // floor(19.39) = 19, clamped to the 9..base range; an empty label gives base.
    val avail = capWidthDp - 2 * insetDp - 6f
    val em = textEmWidth(label)
    if (em > 0f && avail > 0f) {
        val byWidth = floor(avail / em).toInt()
        return byWidth.coerceIn(KEY_LABEL_FONT_MIN, base)
    }
    return base
}

/**
 * At scale 1 this gives 54; the clamp limits the result to 43..65.
 */
fun keyHeightDp(scale: Float) = roundHalfUp(scale.coerceIn(0.8f, 1.2f) * 54f)

/** 4 排键身体高 = 4*keyH + 3*ROW_GAP。 */
fun keysBodyHeightDp(scale: Float) = 4f * keyHeightDp(scale) + 3f * KEY_ROW_GAP_DP

/**
 * At scale 1 without adjusting: 6 + 56 + 235.8 + 5.7 = 303.5.
 */
fun panelContentHeightDp(scale: Float, heightAdjusting: Boolean = false) =
    max(
        PANEL_TOP_PAD_DP + (if (heightAdjusting) HEIGHT_ADJUST_BAR_DP else TOP_SLOT_DP) +
            keysBodyHeightDp(scale) + KEY_BODY_BOTTOM_PAD_DP,
        MIN_PANEL_CONTENT_DP,
    )
