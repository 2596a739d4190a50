package com.sellatro.app.store

import android.content.Context

/**
 * 候选汉字字号。
 *
 * 记录 prefs key `kb.candFontLevel`（档位下标，限定在 [SIZES] 范围内）。
 *
 * 5 档名称/字号：特小 15 / 小 17 / 标准 19（默认）/ 大 21 / 特大 23。
 */
object CandFontPref {
    const val DEFAULT_LEVEL = 2

    /** 各档对应的字号（sp）。 */
    val SIZES = listOf(15, 17, 19, 21, 23)
    /**
     * Same length and order as SIZES; both are indexed by the same level.
     */
    val LABELS = listOf("特小", "小", "标准", "大", "特大")

    /**
     * Also clamped on read, so a stored level of 7 becomes 4 (23 sp).
     */
    fun level(ctx: Context): Int =
        prefs(ctx).getInt("kb.candFontLevel", DEFAULT_LEVEL).coerceIn(0, SIZES.size - 1)

    fun setLevel(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt("kb.candFontLevel", v.coerceIn(0, SIZES.size - 1)).apply()
    }

    /** 当前档对应的候选字 sp。 */
    fun size(ctx: Context): Int = SIZES[level(ctx)]
}
