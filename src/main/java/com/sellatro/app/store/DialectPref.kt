/*
 * Holds the chosen input dialect under KEY in preferences. Values are normalized against OPTIONS
 * on both write and read, so a stored key is always one of the seven option keys.
 */
package com.sellatro.app.store

import android.content.Context

/** 方言输入选择；未知键归一为 auto。 */
object DialectPref {

    data class Option(val key: String, val label: String, val desc: String)

    val OPTIONS: List<Option> = listOf(
        Option("auto", "自动识别", "不预设方言，由模型自动判断"),
        Option("mandarin", "普通话", "普通话或轻微口音"),
        Option("cantonese", "粤语", "粤语输入，整理为普通话"),
        Option("sichuan", "四川话", "四川话/西南官话输入"),
        Option("northeast", "东北话", "东北地区口音输入"),
        Option("henan", "河南话", "河南话/中原官话输入"),
        Option("shaanxi", "陕西话", "陕西话/关中口音输入"),
    )

    /** 本地与账号偏好共用的键。 */
    const val KEY = "kb.dialectMode"

    fun get(ctx: Context): String =
        normalize(prefs(ctx).getString(KEY, "auto") ?: "")

    fun set(ctx: Context, v: String) {
        prefs(ctx).edit().putString(KEY, normalize(v)).apply()
    }

    fun label(key: String): String = OPTIONS.firstOrNull { it.key == key }?.label ?: "自动识别"

    /**
     * Example: "hakka" is not in OPTIONS, so it becomes "auto".
     */
    fun normalize(v: String): String = if (OPTIONS.any { it.key == v }) v else "auto"

    /**
     * Only cantonese changes the hints, to yue and en. Every other mode, auto included, hints zh
     * and en.
     */
    fun asrLanguageHints(mode: String): List<String> = when (mode) {
        "cantonese" -> listOf("yue", "en")
        else -> listOf("zh", "en")
    }
}
