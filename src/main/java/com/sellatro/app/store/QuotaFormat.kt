/*
 * Turns quota numbers given in seconds and character counts into Chinese display strings and 0..1
 * progress values, clamping negative inputs to zero. The limited-minutes text is built from
 * minutes(), and the other functions compute their values on their own.
 */
package com.sellatro.app.store

/**
 * 额度/用量的显示文案格式化工具（纯函数）。
 */
object QuotaFormat {

    data class Minutes(val used: Int, val total: Int, val remaining: Int)

    /** 已用/总/剩余（分钟，已 floor）。已用 = total - remaining。 */
    fun minutes(totalSec: Int, remainingSec: Int): Minutes {
        val total = maxOf(0, totalSec) / 60
        /**
         * Remaining is capped at total so that used never goes negative: totalSec 125 and
         * remainingSec 70 give total 2, remaining 1 and used 1.
         */
        val remaining = minOf(total, maxOf(0, remainingSec) / 60)
        return Minutes(used = total - remaining, total = total, remaining = remaining)
    }

    /** 限时用量文案：「已用 A / 共 B 分钟 · 剩 C 分钟」。 */
    fun limitedUsageText(totalSec: Int, remainingSec: Int): String {
        val m = minutes(totalSec, remainingSec)
        return "已用 ${m.used} / 共 ${m.total} 分钟 · 剩 ${m.remaining} 分钟"
    }

    /** 不限量：今日已用时长（分钟）。 */
    fun unlimitedUsageText(usedSec: Int): String {
        val s = maxOf(0, usedSec)
        // Under a minute shows as "<1". From 60 s on, adding 30 before dividing rounds to the
        // nearest minute, so 89 s gives 1 and 90 s gives 2.
        val m = when {
            s <= 0 -> "0"
            s in 1..59 -> "<1"
            else -> ((s + 30) / 60).toString()  // 四舍五入到分钟
        }
        return "今日已用 $m 分钟 · Ultra 不限量"
    }

    /** 不限量：今日润色字数。 */
    fun unlimitedCharsText(todayChars: Int): String =
        "今日已润色 ${maxOf(0, todayChars)} 字 · Ultra 不限字数"

    /** 有限字数额度文案：今日字数 + 本周已用/上限/剩余。 */
    fun limitedCharsText(todayChars: Int, weekUsed: Int, weekLimit: Int, planLabel: String): String {
        val used = maxOf(0, weekUsed)
        val total = maxOf(0, weekLimit)
        // Remaining stops at zero when usage passes the limit, so 1200 used of 1000 shows 0 left.
        val remaining = maxOf(0, total - used)
        return "今日已润色 ${maxOf(0, todayChars)} 字 · 本周已用 $used / $total 字 · 剩 $remaining 字（$planLabel）"
    }

    /** 本周剩余字数（= 周上限 - 本周已用）。weekLimit ≤ 0 时为空串。 */
    fun weeklyRemainingText(weekUsed: Int, weekLimit: Int): String {
        if (weekLimit <= 0) return ""
        val remaining = maxOf(0, weekLimit - maxOf(0, weekUsed))
        return "本周剩余 $remaining 字"
    }

    /** 本周字数进度 0..1。 */
    fun charProgress(weekUsed: Int, weekLimit: Int): Double {
        if (weekLimit <= 0) return 0.0
        // Usage over the limit is capped at 1.0, and negative usage gives 0.0.
        return minOf(1.0, maxOf(0.0, weekUsed.toDouble() / weekLimit))
    }

    /** 额度条进度 0..1：已用秒数 / 刻度（有每日上限用上限，不限量按 1 小时，否则为 0）。 */
    fun progress(usedSec: Int, dailyLimitSec: Int, unlimited: Boolean): Double {
        val limit = when {
            dailyLimitSec > 0 -> dailyLimitSec.toDouble()     // 每日上限
            unlimited -> 3600.0                               // 不限量按 1 小时刻度
            else -> 0.0                                       // 无刻度 → 0
        }
        if (limit <= 0.0) return 0.0
        // With no daily limit and unlimited set, 1800 s used gives 0.5, and 7200 s is capped at
        // 1.0.
        return minOf(1.0, maxOf(0.0, usedSec / limit))
    }
}
