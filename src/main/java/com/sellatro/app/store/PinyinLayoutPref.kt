package com.sellatro.app.store

import android.content.Context

/**
 * PinyinLayoutPref
 *
 * Which pinyin keyboard layout to render: 全键盘 / 九宫格 / 14键.
 * Persisted as one of [FULL] / [NINE] / [DUAL14].
 */
object PinyinLayoutPref {
    const val FULL = "26"
    const val NINE = "9"
    const val DUAL14 = "14"

    /**
     * Defaults to NINE when unset. Stored strings are not validated, so set accepts any value.
     */
    fun get(ctx: Context): String = prefs(ctx).getString("pinyinLayout", NINE) ?: NINE
    fun set(ctx: Context, v: String) = prefs(ctx).edit().putString("pinyinLayout", v).apply()

    /** Short chip label for the switcher row. */
    fun label(v: String): String = when (v) {
        // Any unrecognised value shows as 九宫格, matching the default.
        FULL -> "全键盘"
        DUAL14 -> "14 键"
        else -> "九宫格"
    }
}
