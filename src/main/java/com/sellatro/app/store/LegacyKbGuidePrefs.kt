package com.sellatro.app.store

import android.content.Context

/**
 * Clears the legacy keyboard guide shared preferences (`kb_tour`, `kb_feature_guide`)
 * when they still hold anything.
 */
object LegacyKbGuidePrefs {
    private val NAMES = listOf("kb_tour", "kb_feature_guide")

    fun clear(ctx: Context) {
        for (name in NAMES) {
            val p = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
            // Only edits when entries remain, so an already-empty file is not rewritten.
            if (p.all.isNotEmpty()) p.edit().clear().apply()
        }
    }
}
