/*
 * Keeps one private boolean recording whether this device has used the free trial. TEXT is the
 * matching message.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences

/** 记录本设备是否已使用过免费试用。 */
object TrialNotice {
    private const val PREFS = "voiceflow_trial"
    private const val KEY = "deviceUsed"
    const val TEXT = "本设备已使用过免费试用"
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * The stored flag is replaced on each call, so passing false clears an earlier true.
     */
    fun update(ctx: Context, trialDeviceUsed: Boolean) { prefs(ctx).edit().putBoolean(KEY, trialDeviceUsed).apply() }
    /**
     * Returns false until update has stored a value.
     */
    fun shown(ctx: Context) = prefs(ctx).getBoolean(KEY, false)
}
