/*
 * Shared thresholds for press-and-hold handling of the space key.
 */
package com.sellatro.app.ime.panel

internal const val SPACE_HOLD_MIN_COMMIT_MS = 350L
internal const val SPACE_HOLD_SLOP = 24

internal const val SPACE_HOLD_MS = 250L
