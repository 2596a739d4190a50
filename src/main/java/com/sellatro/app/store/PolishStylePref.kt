/*
 * Persists PolishStyle as its key under polishStyle in the shared settings file and reads it back
 * through PolishStyle.of.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * PolishStylePref
 *
 * SharedPreferences-backed persistence for [PolishStyle].
 */
object PolishStylePref {
    /**
     * Missing or unknown stored keys resolve to DAILY.
     */
    fun get(ctx: Context): PolishStyle =
        PolishStyle.of(prefs(ctx).getString("polishStyle", PolishStyle.DAILY.key) ?: "")

    fun set(ctx: Context, style: PolishStyle) {
        prefs(ctx).edit().putString("polishStyle", style.key).apply()
    }
}
