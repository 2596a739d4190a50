/*
 * Wraps SharedPreferences reads and writes for the auto-update switch, the developer unlock flag,
 * hot-update metadata and dictionary check times, all through prefs(ctx). Every write uses apply,
 * so it is queued rather than committed before the call returns. hotDue and dictDue subtract a
 * stored millisecond timestamp from the current wall-clock time and compare the gap with the
 * interval given.
 */
package com.sellatro.app.store

import android.content.Context

/** 更新、开发者解锁和词库检查相关的偏好，集中一处管。 */
object UpdatePref {

    /** 自动检查更新，默认开 */
    fun autoCheck(ctx: Context): Boolean = prefs(ctx).getBoolean("update.autoCheck", true)

    fun setAutoCheck(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("update.autoCheck", v).apply()
    }

    /** 开发者解锁状态，存在首选项里，默认关 */
    fun devUnlocked(ctx: Context): Boolean = prefs(ctx).getBoolean("dev.unlocked", false)

    fun setDevUnlocked(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("dev.unlocked", v).apply()
    }

    fun hotVersion(ctx: Context): Int = prefs(ctx).getInt("hot.version", 0)
    /**
     * Version, entry count, date and note are saved in one edit, and hot.checkedAt is stamped too.
     * So recording a new version also restarts the hot check interval.
     */
    fun setHotVersion(ctx: Context, v: Int, entries: Int, date: String, note: String) = prefs(ctx).edit()
        .putInt("hot.version", v).putInt("hot.entries", entries)
        .putString("hot.date", date).putString("hot.note", note)
        .putLong("hot.checkedAt", System.currentTimeMillis()).apply()
    fun hotEntries(ctx: Context): Int = prefs(ctx).getInt("hot.entries", 0)
    /**
     * The elvis operator keeps the result non-null even when getString is typed as returning null.
     */
    fun hotDate(ctx: Context): String = prefs(ctx).getString("hot.date", "") ?: ""
    fun hotNote(ctx: Context): String = prefs(ctx).getString("hot.note", "") ?: ""

    /**
     * 距上次检查热更词库已过 intervalMs，就该再查一次。
     */
    fun hotDue(ctx: Context, intervalMs: Long): Boolean =
        System.currentTimeMillis() - prefs(ctx).getLong("hot.checkedAt", 0L) >= intervalMs

    /** 记下这次检查热更词库的时间 */
    fun stampHotChecked(ctx: Context) {
        // Until either this or setHotVersion runs, hot.checkedAt reads as 0, so hotDue returns
        // true for any realistic interval.
        prefs(ctx).edit().putLong("hot.checkedAt", System.currentTimeMillis()).apply()
    }

    /** 用户已见过通知的热更词库版本 */
    fun hotNoticeShownVersion(ctx: Context): Int = prefs(ctx).getInt("hot.noticeShownVersion", 0)
    /**
     * This only stores the number passed in; it is not tied to hotVersion.
     */
    fun markHotNoticeShown(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt("hot.noticeShownVersion", v).apply()
    }

    /** 距上次检查词库已过 intervalMs，就该再查一次。 */
    fun dictDue(ctx: Context, intervalMs: Long): Boolean =
        System.currentTimeMillis() - prefs(ctx).getLong("dict.checkedAt", 0L) >= intervalMs

    /**
     * dict.checkedAt is written only here, so dictDue stays true until the first stamp.
     */
    fun stampDictChecked(ctx: Context) {
        prefs(ctx).edit().putLong("dict.checkedAt", System.currentTimeMillis()).apply()
    }
}
