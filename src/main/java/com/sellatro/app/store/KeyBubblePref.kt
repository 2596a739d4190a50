/*
 * Persists the key bubble on/off flag under kb.keyBubble, and reads it as true when nothing is
 * stored.
 */
package com.sellatro.app.store

import android.content.Context

// 按键气泡开关. 默认开启.
object KeyBubblePref {
  fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("kb.keyBubble", true)
  fun setEnabled(ctx: Context, v: Boolean) {
    prefs(ctx).edit().putBoolean("kb.keyBubble", v).apply()
  }
}
