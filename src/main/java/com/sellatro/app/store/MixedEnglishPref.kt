package com.sellatro.app.store

import android.content.Context

/** 拼音中英混输：开启后 26 键候选里插入整词英文与中英混排句。 */
object MixedEnglishPref {
    /**
     * Unset reads as false; set writes this same key.
     */
    fun get(ctx: Context): Boolean =
        prefs(ctx).getBoolean("kb.mixedEnglish", false)

    fun set(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean("kb.mixedEnglish", value).apply()
    }
}
