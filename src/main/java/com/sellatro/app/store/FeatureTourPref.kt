package com.sellatro.app.store

import android.content.Context

/**
 * One-shot flag for the first-run feature tour.
 */
object FeatureTourPref {
    /**
     * Renaming this key makes the tour auto-show again on every device.
     */
    private const val KEY_SHOWN = "featureTour.shownV1"

    /** True exactly until markShown is called. */
    fun shouldAutoShow(ctx: Context): Boolean = !prefs(ctx).getBoolean(KEY_SHOWN, false)

    fun markShown(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_SHOWN, true).apply()
    }
}
