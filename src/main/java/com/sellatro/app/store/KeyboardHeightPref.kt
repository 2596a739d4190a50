/*
 * Persists the keyboard height scale under kbHeightScale and clamps it to 0.8–1.2 on both write
 * and read, so a stored 1.5 reads back as 1.2.
 */
package com.sellatro.app.store

import android.content.Context

// 键盘高度设置的持久化. 0.8-1.2 缩放因子, 默认 1.0.
object KeyboardHeightPref {
  const val DEFAULT_SCALE = 1.0f
  const val MIN_SCALE = 0.8f
  const val MAX_SCALE = 1.2f

  fun get(ctx: Context): Float = prefs(ctx).getFloat("kbHeightScale", DEFAULT_SCALE).coerceIn(MIN_SCALE, MAX_SCALE)

  fun set(ctx: Context, v: Float) {
    prefs(ctx).edit().putFloat("kbHeightScale", v.coerceIn(MIN_SCALE, MAX_SCALE)).apply()
  }
}
