/*
 * Stores the swipe-typing flag under one key, which reads false until set.
 */
package com.sellatro.app.store

import android.content.Context

/** Swipe/gesture-typing preference. */
object SwipeTypingPref {
    fun get(ctx: Context): Boolean =
        prefs(ctx).getBoolean("kb.swipeTyping", false)

    /**
     * apply() persists in the background.
     */
    fun set(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean("kb.swipeTyping", value).apply()
    }
}
