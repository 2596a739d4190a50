/*
 * Holds the three-state second-column setting in voiceflow_prefs, with a display label for each
 * state.
 */
package com.sellatro.app.store

import android.content.Context

/** 第二列开关："auto"/"off"/"on" 三态，无效值按 "auto" 处理。 */
object TwoColumnPref {
    /**
     * Aligned by index with labels, so options[i] displays as labels[i]. Both lists must keep the
     * same order and length.
     */
    private val options = listOf("auto", "off", "on")
    private val labels = listOf("自动", "关闭", "开启")

    /** 三态选项值。 */
    fun getOptions(): List<String> = options
    /** 三态选项显示名。 */
    fun getLabels(): List<String> = labels

    fun get(ctx: Context): String {
        val v = ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)
            .getString("kb.twoColumn", "auto")
        // A stored value outside options, such as "wide", reads back as "auto".
        return if (v != null && v in options) v else "auto"
    }

    fun set(ctx: Context, value: String) {
        ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)
            .edit().putString("kb.twoColumn", if (value in options) value else "auto").apply()
    }

    /**
     * An unknown value gives indexOf -1, which is raised to 0, so label("x") returns 自动.
     */
    fun label(value: String): String = labels[options.indexOf(value).coerceAtLeast(0)]
}
