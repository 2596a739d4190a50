package com.sellatro.app.store

import android.content.Context

/**
 * 输入记忆云备份开关（账号同步）。默认关，由用户显式开启；[DictSyncPref] 未写入时跟随它。
 */
object MemorySyncPref {
    private const val KEY = "sync.memory"

    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY, false)

    /** 用户是否已明确选择过。 */
    fun isSet(ctx: Context): Boolean = prefs(ctx).contains(KEY)

    fun setEnabled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(KEY, v).apply()
    }
}
