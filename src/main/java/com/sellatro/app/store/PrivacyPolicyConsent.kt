/*
 * Stores which privacy policy version the user accepted as an integer in private SharedPreferences
 * and compares it with POLICY_VERSION. markAccepted writes the current version, but first switches
 * on any unset toggles for users who had accepted an older version.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * 隐私政策同意的版本号持久化。
 *
 *  - SharedPreferences "voiceflow_consent"，key = "privacy.acceptedVersion"。
 *  - 未设置时读作 0；同意后写入当前版本号，持久化版本 < [POLICY_VERSION] 即视为未同意。
 */
object PrivacyPolicyConsent {

    private const val PREFS = "voiceflow_consent"
    private const val KEY = "privacy.acceptedVersion"

    /** 当前政策版本号。 */
    const val POLICY_VERSION: Int = 4

    fun isAccepted(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as 0, so a fresh install is never accepted, and a stored 3 against
        // version 4 also returns false.
        return sp.getInt(KEY, 0) >= POLICY_VERSION
    }

    /** 曾同意过旧版政策：持久化版本处于 1 ~ POLICY_VERSION - 1 区间。 */
    fun consentedBeforeV15(ctx: Context): Boolean {
        val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY, 0)
        return v in 1 until POLICY_VERSION
    }

    fun markAccepted(ctx: Context) {
        // 同意过旧版政策的老用户：尚未持久化过的开关默认置为开启。
        if (consentedBeforeV15(ctx)) {
            if (!TrainingConsent.isSet(ctx)) TrainingConsent.setEnabled(ctx, true)
            if (!DictReportPref.isSet(ctx)) DictReportPref.setEnabled(ctx, true)
            if (!MemorySyncPref.isSet(ctx)) MemorySyncPref.setEnabled(ctx, true)
        }
        // This write must come after the old-consent check, because storing POLICY_VERSION makes
        // that check return false.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY, POLICY_VERSION).apply()
    }
}
