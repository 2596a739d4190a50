/*
 * Reads and writes the translation target language. A missing or null stored value reads as 英语.
 */
package com.sellatro.app.store

import android.content.Context

object TranslatePref {
    /** 翻译目标语言，默认英语。 */
    fun target(ctx: Context): String =
        prefs(ctx).getString("translateTarget", "英语") ?: "英语"
    /**
     * Any string is stored as given. It is not checked against LANGUAGES.
     */
    fun setTarget(ctx: Context, v: String) { prefs(ctx).edit().putString("translateTarget", v).apply() }

    /** 可选的目标语言。 */
    val LANGUAGES = listOf("英语", "简体中文", "繁體中文", "阿拉伯语", "马来语", "日语", "韩语", "俄语", "法语", "葡萄牙语", "西班牙语", "德语", "哈萨克语")
}
