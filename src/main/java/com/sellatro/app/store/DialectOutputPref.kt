/*
 * Holds whether dialect audio is output as Mandarin or kept as spoken, in voiceflow_prefs under
 * kb.dialectOutput.
 */
package com.sellatro.app.store

import android.content.Context

/** 方言音频的输出风格：普通话 / 保留方言原话。 */
object DialectOutputPref {

    /** 设置页选项：(显示文案, 存储值)。 */
    val options = listOf("转成普通话" to "mandarin", "保留方言原话" to "keep")

    fun get(ctx: Context): String {
        val p = ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)
        val v = p.getString("kb.dialectOutput", "mandarin")
        // Any stored value not listed in options, including null, reads as mandarin.
        return if (options.any { it.second == v }) v!! else "mandarin"
    }

    fun set(ctx: Context, value: String) {
        ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)
            .edit().putString("kb.dialectOutput", value).apply()
    }
}
