package com.sellatro.app.store

import android.content.Context

/**
 * Fuzzy-pinyin pairs and the set of enabled pair keys, stored under `fuzzyPairs`.
 */
object FuzzyPref {

  /**
   * Keys fh and rl are not in DEFAULT, so those pairs start disabled.
   */
  val PAIRS = listOf(
    FuzzyPair("zh", "zh = z"),
    FuzzyPair("ch", "ch = c"),
    FuzzyPair("sh", "sh = s"),
    FuzzyPair("nl", "n = l"),
    FuzzyPair("fh", "f = h"),
    FuzzyPair("rl", "r = l"),
    FuzzyPair("ang", "ang = an"),
    FuzzyPair("eng", "eng = en"),
    FuzzyPair("ing", "ing = in"),
    FuzzyPair("iang", "iang = ian"),
    FuzzyPair("uang", "uang = uan"),
  )

  /** Enabled keys when nothing has been stored yet. */
  val DEFAULT = setOf("zh", "ch", "sh", "ang", "eng", "ing", "iang", "uang", "nl")

  /** Stored as a comma-joined string of keys. */
  fun get(ctx: Context): Set<String> {
    // Only a missing key falls back to DEFAULT; a stored empty string parses to an empty set, so
    // turning every pair off survives a reload.
    val raw = ctx.prefs().getString("fuzzyPairs", null) ?: return DEFAULT
    return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
  }

  fun set(ctx: Context, keys: Set<String>) {
    ctx.prefs().edit().putString("fuzzyPairs", keys.joinToString(",")).apply()
  }
}
