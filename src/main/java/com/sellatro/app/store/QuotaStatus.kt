package com.sellatro.app.store

/**
 * 一张额度快照（时长 + 字数双维度）。
 *
 * - [planType] 方案类型。
 * - [unlimited] 是否无限额度。
 * - 日(时长)：[dailyLimitSec]/[usedSec]/[remainingSec]（秒）。
 * - 周(字数)：[weeklyLimitChars]/[usedChars]/[remainingChars]（字），[weekStart] 为本周起始。
 */
data class QuotaStatus(
    val planType: String,
    val unlimited: Boolean,
    val dailyLimitSec: Int,
    val usedSec: Int,
    val remainingSec: Int,
    val weeklyLimitChars: Int = 0,
    val usedChars: Int = 0,
    val remainingChars: Int = 0,
    val weekStart: String = "",
    /** 限免是否已结束。 */
    val freeAccessEnded: Boolean = false,
    /** 限免剩余天数。-1=未知。 */
    val freeDaysLeft: Int = -1,
)
