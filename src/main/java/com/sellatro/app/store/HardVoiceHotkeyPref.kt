/*
 * Keeps an optional hardware key chord for voice input in one preference string, converted by
 * format on set and parse on get, where rejected strings read as null.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * Hardware voice hotkey chord. Persisted as a string `"ctrl,alt,shift,meta|code"`
 * (each modifier as `1` or `0`) at key `kb.hardVoiceHotkey`; an empty string
 * means no hotkey.
 */
object HardVoiceHotkeyPref {

  private const val KEY = "kb.hardVoiceHotkey"

  data class Hotkey(
    val code: Int,
    val ctrl: Boolean,
    val alt: Boolean,
    val shift: Boolean,
    val meta: Boolean,
  )

  fun get(ctx: Context): Hotkey? = parse(ctx.prefs().getString(KEY, "") ?: "")

  fun set(ctx: Context, h: Hotkey?) {
    /**
     * Clearing stores an empty string, which parse rejects.
     */
    val v = h?.let { format(it) } ?: ""
    ctx.prefs().edit().putString(KEY, v).apply()
  }

  fun format(h: Hotkey): String =
    listOf(
      if (h.ctrl) "1" else "0",
      if (h.alt) "1" else "0",
      if (h.shift) "1" else "0",
      if (h.meta) "1" else "0",
    ).joinToString(",") + "|" + h.code

  /**
   * Needs exactly one '|', four comma flags and a positive code; e.g. "1,0,0,1|62" gives ctrl and
   * meta with code 62.
   */
  fun parse(v: String): Hotkey? {
    val parts = v.split('|')
    if (parts.size != 2) return null
    val mods = parts[0].split(',')
    val code = parts[1].toIntOrNull() ?: return null
    if (mods.size != 4 || code <= 0) return null
    return Hotkey(
      code,
      mods[0] == "1",
      mods[1] == "1",
      mods[2] == "1",
      mods[3] == "1",
    )
  }
}
