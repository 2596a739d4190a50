/*
 * Stores the pinAsked flag, which reads false until markPinAsked records that the prompt was
 * answered.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * 首次使用引导里「已问过」的标记：用户回应过一次后，别再弹第二次。
 * 持久化在 SharedPreferences。纯状态，零 UI 依赖。
 */
object OnboardPref {
    fun pinAsked(ctx: Context): Boolean =
        prefs(ctx).getBoolean("pinAsked", false)

    fun markPinAsked(ctx: Context) {
        prefs(ctx).edit().putBoolean("pinAsked", true).apply()
    }
}
