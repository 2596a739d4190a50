package com.sellatro.app.store

import android.content.Context

/**
 * Hold-to-talk mode toggle, persisted at key `kb.holdToTalk` (off by default).
 */
object HoldToTalkPref {
  private const val KEY = "kb.holdToTalk"
  fun enabled(ctx: Context) = ctx.prefs().getBoolean(KEY, false)
  /**
   * apply() writes to disk asynchronously, but later reads see the new value at once.
   */
  fun setEnabled(ctx: Context, v: Boolean) =
    ctx.prefs().edit().putBoolean(KEY, v).apply()
}
