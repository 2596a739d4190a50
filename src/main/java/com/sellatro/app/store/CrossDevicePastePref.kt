/*
 * Holds the user's cross-device paste switch as a boolean in the voiceflow_xdev preferences. It
 * reads false until setEnabled(true) has been saved.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences

/**
 * 跨设备粘贴开关（键名 `pasteOn`）。默认关，由用户显式开启。
 */
object CrossDevicePastePref {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("voiceflow_xdev", Context.MODE_PRIVATE)

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("pasteOn", false)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("pasteOn", on).apply()
    }
}
