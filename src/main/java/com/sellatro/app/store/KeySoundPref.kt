/*
 * Stores the key sound settings: an on/off flag that defaults to false, a scheme id taken from
 * SCHEMES, and a volume from 0 to 100 that defaults to 60.
 */
package com.sellatro.app.store

import android.content.Context

// 按键声开关/音色/音量. 默认关闭.
object KeySoundPref {
  const val SCHEME_DEFAULT = "default"
  const val SCHEME_TYPEWRITER = "typewriter"
  const val SCHEME_TAP = "tap"
  const val DEFAULT_VOLUME = 60

  /**
   * Each pair holds a stored id and its display label, and normalizeScheme accepts only these ids.
   */
  val SCHEMES: List<Pair<String, String>> =
    listOf(
      SCHEME_DEFAULT to "默认",
      SCHEME_TYPEWRITER to "打字机",
      SCHEME_TAP to "敲击",
      "mech" to "青轴",
      "bubble" to "气泡",
      "water" to "水滴",
      "droplet" to "清脆水滴"
    )

  fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("kb.keySound", false)
  fun setEnabled(ctx: Context, v: Boolean) {
    prefs(ctx).edit().putBoolean("kb.keySound", v).apply()
  }

  fun scheme(ctx: Context): String = normalizeScheme(prefs(ctx).getString("kb.keySoundScheme", null))
  fun setScheme(ctx: Context, v: String) {
    prefs(ctx).edit().putString("kb.keySoundScheme", normalizeScheme(v)).apply()
  }

  fun volume(ctx: Context): Int = prefs(ctx).getInt("kb.keySoundVolume", DEFAULT_VOLUME).coerceIn(0, 100)
  fun setVolume(ctx: Context, v: Int) {
    prefs(ctx).edit().putInt("kb.keySoundVolume", v.coerceIn(0, 100)).apply()
  }

  /**
   * Unknown or null ids fall back to "default", so "piano" becomes "default"; setScheme applies
   * this before it writes.
   */
  fun normalizeScheme(v: String?): String = SCHEMES.firstOrNull { it.first == v }?.first ?: SCHEME_DEFAULT
}
