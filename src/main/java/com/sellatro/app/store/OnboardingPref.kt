/*
 * Reads and writes onboarding.done, which is false until set. Calling setDone(false) makes done
 * report false again.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * 首次使用引导是否跑过。纯状态，零 UI 依赖。
 */
object OnboardingPref {
    fun done(ctx: Context): Boolean =
        prefs(ctx).getBoolean("onboarding.done", false)

    fun setDone(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("onboarding.done", v).apply()
    }
}
