/*
 * Holds the on/off switch for dictionary report telemetry in the "voiceflow_prefs" shared
 * preferences. Until setEnabled writes the key, the switch falls back to the consentedBeforeV15
 * snapshot. Even a stored true has no effect while the privacy policy is not accepted.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * 上报识别：词典遥测的开关。默认取 PrivacyPolicy 同意时记录的快照
 * （[PrivacyPolicyConsent.consentedBeforeV15]）。
 */
object DictReportPref {
    private const val KEY = "privacy.dictReport"

    /** 上报开关 AND 隐私政策已同意——任一不成立就不上传。 */
    fun enabled(ctx: Context): Boolean =
        PrivacyPolicyConsent.isAccepted(ctx) &&
            ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)
                .getBoolean(KEY, PrivacyPolicyConsent.consentedBeforeV15(ctx))

    /** 用户是否已明确选择过。 */
    fun isSet(ctx: Context): Boolean =
        ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE).contains(KEY)

    fun setEnabled(ctx: Context, v: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so enabled and isSet see the new value right away.
        ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE).edit().putBoolean(KEY, v).apply()
    }
}
