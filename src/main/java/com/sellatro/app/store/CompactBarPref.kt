/*
 * Holds one boolean, kb.compactBar, read with false as its default and written with apply.
 */
package com.sellatro.app.store

import android.content.Context

/** 紧凑工具栏开关（默认关）。 */
object CompactBarPref {
    fun get(ctx: Context): Boolean = prefs(ctx).getBoolean("kb.compactBar", false)
    fun set(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean("kb.compactBar", v).apply()
}
