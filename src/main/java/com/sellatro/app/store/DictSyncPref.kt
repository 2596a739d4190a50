/*
 * Holds the dictionary cloud-sync switch. Until the key is stored it mirrors MemorySyncPref; after
 * that only the stored value counts.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * 词典云同步开关。尚未写入时跟随账号同步开关（MemorySyncPref）；用户可单独关。
 */
object DictSyncPref {
    private const val KEY = "sync.dict"

    fun enabled(ctx: Context): Boolean = prefs(ctx).run {
        // Once any value is stored, even true, later changes to MemorySyncPref no longer affect
        // this switch.
        if (contains(KEY)) getBoolean(KEY, false) else MemorySyncPref.enabled(ctx)
    }

    fun setEnabled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(KEY, v).apply()
    }
}
