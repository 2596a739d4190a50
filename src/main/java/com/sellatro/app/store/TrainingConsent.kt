package com.sellatro.app.store

import android.content.Context

/**
 * Voice-data training consent, stored in app-local preferences. Only counts once the privacy
 * policy is accepted; when never set explicitly it falls back to
 * [PrivacyPolicyConsent.consentedBeforeV15].
 */
object TrainingConsent {
    private const val PREFS = "voiceflow_consent"
    private const val KEY = "training_consent"

    fun isEnabled(ctx: Context): Boolean =
        PrivacyPolicyConsent.isAccepted(ctx) &&
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY, PrivacyPolicyConsent.consentedBeforeV15(ctx))

    /** Whether the user ever made an explicit choice. */
    fun isSet(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY)

    fun setEnabled(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
}
