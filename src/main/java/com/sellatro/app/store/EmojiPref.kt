/*
 * Reads and writes the emoji recommendation switch, which is on when never set.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * Emoji 开关:
 *  · kb.emojiRecommend —— emoji 动态推荐,默认开。
 */
object EmojiPref {
    fun recommend(ctx: Context) = prefs(ctx).getBoolean("kb.emojiRecommend", true)
    fun setRecommend(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean("kb.emojiRecommend", v).apply()
}
