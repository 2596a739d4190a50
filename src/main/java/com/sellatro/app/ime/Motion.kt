/*
 * Holds the keyboard's animation durations and easing curves and wraps them into tween specs for
 * animated parts.
 */
package com.sellatro.app.ime

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

/** Motion system (durations 80/120/160/220ms). Easing is a cubic Bezier. */
object Motion {
    val Out: Easing = CubicBezierEasing(0f, 0f, 0.58f, 1f)    // ease-out
    val InOut: Easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

    const val PRESS = 120   // key press
    const val POPUP = 160   // popups
    const val PANEL = 220   // panel open
    const val LEVEL = 80    // level-following animations

    /**
     * Each spec pairs one duration with Out easing. Only slide uses InOut, and it shares PANEL's
     * 220 ms with panel, so changing PANEL retimes both.
     */
    fun <T> press(): TweenSpec<T> = tween(PRESS, easing = Out)
    fun <T> popup(): TweenSpec<T> = tween(POPUP, easing = Out)
    fun <T> panel(): TweenSpec<T> = tween(PANEL, easing = Out)
    fun <T> level(): TweenSpec<T> = tween(LEVEL, easing = Out)
    fun <T> slide(): TweenSpec<T> = tween(PANEL, easing = InOut)
}
