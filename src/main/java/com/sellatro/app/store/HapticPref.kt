package com.sellatro.app.store

import android.content.Context

/**
 * Haptics. Persisted as `haptic` (Boolean) and `hapticIntensity` (Int).
 */
object HapticPref {

  private const val K_ENABLED = "haptic"
  private const val K_INTENSITY = "hapticIntensity"

  const val DEFAULT_INTENSITY = 70

  /** The discrete intensity levels. */
  val LEVELS = listOf(0, 40, 55, 70, 85, 100)
  val LEVEL_LABELS = listOf("无", "弱", "较弱", "适中", "较强", "强")

  fun enabled(ctx: Context): Boolean = ctx.prefs().getBoolean(K_ENABLED, true)
  fun setEnabled(ctx: Context, v: Boolean) = ctx.prefs().edit().putBoolean(K_ENABLED, v).apply()

  fun intensity(ctx: Context): Int = ctx.prefs().getInt(K_INTENSITY, DEFAULT_INTENSITY)
  fun setIntensity(ctx: Context, v: Int) = ctx.prefs().edit().putInt(K_INTENSITY, v).apply()

  /** Nearest discrete level index for a raw intensity, clamped to 0..100. */
  fun levelOf(intensity: Int): Int {
    val v = intensity.coerceIn(0, 100)
    var best = 0
    for (i in 1 until LEVELS.size) {
      // Strict < keeps the lower level on a tie: 20 is 20 from both 0 and 40, so it maps to index
      // 0.
      if (kotlin.math.abs(LEVELS[i] - v) < kotlin.math.abs(LEVELS[best] - v)) best = i
    }
    return best
  }

  /**
   * Out-of-range indices are clamped, so -1 gives 0 and 9 gives 100.
   */
  fun intensityOf(level: Int): Int = LEVELS[level.coerceIn(0, LEVELS.size - 1)]
}
