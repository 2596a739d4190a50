package com.sellatro.app.store

import android.content.Context

/**
 * Home tab local UI prefs — the quip strip style and the desktop card's
 * dismissal. Call sites read/write via `HomePrefs.quipStyle(ctx)` etc.
 */
object HomePrefs {

  /** Quip visual style: sticker (default) | quiet | paper. Unknown values fall back to sticker. */
  private const val K_QUIP_STYLE = "home.quipStyle"
  private val QUIP_STYLES = setOf("sticker", "quiet", "paper")
  /**
   * A null from getString becomes "", which is not in QUIP_STYLES and so also reads as sticker.
   */
  fun quipStyle(ctx: Context): String =
    ctx.prefs().getString(K_QUIP_STYLE, "sticker").orEmpty().let { if (it in QUIP_STYLES) it else "sticker" }
  /**
   * Any string is stored as given; invalid values are only normalised on read.
   */
  fun setQuipStyle(ctx: Context, v: String) = ctx.prefs().edit().putString(K_QUIP_STYLE, v).apply()

  /** Whether the desktop card has been dismissed. */
  private const val K_DESKTOP_DISMISSED = "home.desktopCardDismissed"
  fun desktopCardDismissed(ctx: Context) = ctx.prefs().getBoolean(K_DESKTOP_DISMISSED, false)
  fun setDesktopCardDismissed(ctx: Context, v: Boolean) =
    ctx.prefs().edit().putBoolean(K_DESKTOP_DISMISSED, v).apply()
}
