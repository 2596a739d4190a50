/*
 * Reads and writes two split-keyboard flags through prefs(ctx), each under its own key.
 */
package com.sellatro.app.store

import android.content.Context

/** Split-keyboard preferences. */
object SplitPref {
    /**
     * Reads false when the key has never been written.
     */
    fun keysOnLeft(ctx: Context): Boolean =
        prefs(ctx).getBoolean("kb.splitKeysLeft", false)

    fun setKeysOnLeft(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean("kb.splitKeysLeft", value).apply()
    }

    /**
     * Unlike keysOnLeft, this reads true until it is turned off.
     */
    fun splitLetters(ctx: Context): Boolean =
        prefs(ctx).getBoolean("kb.splitLetters", true)

    fun setSplitLetters(ctx: Context, value: Boolean) {
        prefs(ctx).edit().putBoolean("kb.splitLetters", value).apply()
    }
}
