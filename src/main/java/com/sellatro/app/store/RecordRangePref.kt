/*
 * Reads and writes the records time range, in days, in preferences, and maps each allowed day
 * count to its display label.
 */
package com.sellatro.app.store

import android.content.Context

/** 识别记录时间范围：0=永久，否则近 N 天。 */
object RecordRangePref {
    val OPTIONS: List<Pair<Int, String>> = listOf(
        0 to "永久",
        30 to "1个月",
        15 to "15天",
        7 to "7天",
        1 to "1天",
    )

    fun get(ctx: Context): Int {
        val r = ctx.prefs().getInt("records.rangeDays", 0)
        // A stored value not in OPTIONS, such as 60, reads back as 0.
        return if (OPTIONS.any { it.first == r }) r else 0
    }

    fun set(ctx: Context, days: Int) {
        ctx.prefs()
            .edit().putInt("records.rangeDays", days).apply()
    }

    fun label(days: Int): String = OPTIONS.firstOrNull { it.first == days }?.second ?: "永久"
}
