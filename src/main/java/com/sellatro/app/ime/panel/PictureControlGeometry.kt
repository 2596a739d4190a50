/*
 * Fixed sizes for footer controls. SETTINGS_RADIUS, SETTINGS_CURVE and SETTINGS_STROKE divide by
 * SETTINGS_SIZE, so they follow it. SETTINGS_DOT_DISTANCE and SETTINGS_DOT are literal fractions
 * that do not change with it.
 */
package com.sellatro.app.ime.panel

/** Shared control geometry; SETTINGS_* ratios are relative to SETTINGS_SIZE. */
object PictureControlGeometry {
    const val FOOTER_HIT = 32f
    const val GLOBE_BOX = 22f

    const val SETTINGS_SIZE = 22f
    const val SETTINGS_RAYS = 6
    const val SETTINGS_RADIUS = 8.5f / SETTINGS_SIZE
    const val SETTINGS_DOT_DISTANCE = 0.4469697f
    const val SETTINGS_DOT = 0.060606062f
    const val SETTINGS_CURVE = 2f / SETTINGS_SIZE
    const val SETTINGS_STROKE = 2f / SETTINGS_SIZE

    const val GLOBE_FONT = 22f

    const val FULL_DELETE_WIDTH = 16f
    const val FULL_DELETE_HEIGHT = 10.333333f
}
