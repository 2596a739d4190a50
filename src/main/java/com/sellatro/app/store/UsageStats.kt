/*
 * Keeps on-device usage figures in one private SharedPreferences file: lifetime seconds and
 * characters, a per-day bucket, a per-week character bucket, and an optional snapshot of
 * server-reported weekly usage and limit. Each day or week bucket carries a stamp; readers and
 * record() compare it with the current stamp and zero the bucket first when it differs, so
 * rollover happens lazily on the next access. Quota checks combine both sources: the used count is
 * the larger of server and local when a snapshot exists, and a positive server limit wins over the
 * tier default. The derived and formatting helpers are pure functions over stored totals.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * 本机使用统计。
 *
 * 一次会话结束时 record(seconds, chars) 累加累计、当日与本周数据。
 * 写入 SharedPreferences "voiceflow_usage"。
 */
object UsageStats {
    private const val PREFS = "voiceflow_usage"
    private const val KEY_TOTAL_SECONDS = "usage.totalSeconds"   // Float
    private const val KEY_TOTAL_CHARS   = "usage.totalChars"     // Int
    private const val KEY_TODAY_SECONDS = "usage.todaySeconds"
    private const val KEY_TODAY_CHARS   = "usage.todayChars"
    private const val KEY_TODAY_STAMP   = "usage.todayStamp"      // yyyy-M-d，自然日换日归零
    private const val KEY_WEEK_CHARS    = "usage.weekChars"       // 本周口令合计（按中国时间周一起算）
    private const val KEY_WEEK_STAMP    = "usage.weekStamp"       // 周年-W周序（所属周）
    // 服务端用量快照。
    private const val KEY_SRV_USED      = "usage.srvUsedChars"
    /**
     * serverLimitChars also reads 0 when no snapshot exists, so "unlimited" and "absent" look the
     * same and both make effectiveWeeklyLimit fall back to the tier default.
     */
    private const val KEY_SRV_LIMIT     = "usage.srvLimitChars"   // 0 = 无限（ultra）
    private const val KEY_SRV_WEEK      = "usage.srvWeekStart"

    // 中文打字基线：40 字/分钟
    private const val TYPING_CHARS_PER_MINUTE = 40.0

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Uses the device time zone, while weekStamp uses a fixed zone, so days roll at local midnight
     * but weeks roll on Monday in China time; Calendar months are 0-based, hence the +1, and the
     * unpadded stamp is only compared for equality.
     */
    private fun dayStamp(): String {
        val c = Calendar.getInstance(TimeZone.getDefault())
        return "${c.get(Calendar.YEAR)}-${c.get(Calendar.MONTH) + 1}-${c.get(Calendar.DAY_OF_MONTH)}"
    }

    // ISO 周键（中国时间，周一起算，最小 4 天）
    private val BILLING_ZONE = TimeZone.getTimeZone("Asia/Shanghai")
    /**
     * weekYear is used instead of YEAR so early-January days that fall in the previous ISO week
     * get that year's key; both settings must be applied before WEEK_OF_YEAR is read.
     */
    private fun weekStamp(): String {
        val c = Calendar.getInstance(BILLING_ZONE)
        // ISO：周一起算、首周最少 4 天——覆盖 Calendar 默认设置
        c.firstDayOfWeek = Calendar.MONDAY
        c.minimalDaysInFirstWeek = 4
        return "${c.weekYear}-W${c.get(Calendar.WEEK_OF_YEAR)}"
    }

    /** 套餐周字数口令额度（0 = 无限）。 */
    fun weeklyCharLimit(tier: String): Int = when (tier) {
        "ultra" -> 0
        "pro" -> 15_000
        else -> 6_000          // lite
    }

    /** 写入服务端用量快照。 */
    fun saveServerSnapshot(ctx: Context, usedChars: Int, limitChars: Int, weekStart: String) {
        // Negative inputs are clamped to 0; a stored used value of 0 still counts as a snapshot
        // because serverUsedChars checks contains, not the value.
        prefs(ctx).edit()
            .putInt(KEY_SRV_USED, max(0, usedChars))
            .putInt(KEY_SRV_LIMIT, max(0, limitChars))
            .putString(KEY_SRV_WEEK, weekStart)
            .apply()
    }

    /** 清服务端快照，回退本地统计。 */
    fun clearServerSnapshot(ctx: Context) {
        prefs(ctx).edit().remove(KEY_SRV_USED).remove(KEY_SRV_LIMIT).remove(KEY_SRV_WEEK).apply()
    }

    /** 服务端快照里已用口令；无快照返回 -1（调用方回退本地）。 */
    fun serverUsedChars(ctx: Context): Int =
        if (prefs(ctx).contains(KEY_SRV_USED)) prefs(ctx).getInt(KEY_SRV_USED, 0) else -1

    /** 服务端快照里的周上限（0 = 无限）；无快照返回 0。 */
    fun serverLimitChars(ctx: Context): Int = prefs(ctx).getInt(KEY_SRV_LIMIT, 0)

    /**
     * 本周已用口令：服务端快照与本地统计取较大者；无服务端快照时用本地统计。
     */
    fun effectiveWeekChars(ctx: Context): Int {
        val local = weekChars(ctx)
        val server = serverUsedChars(ctx)
        // A negative server value means no snapshot; otherwise the larger count wins, e.g. server
        // 5000 and local 5200 gives 5200, so unsynced local usage is not lost.
        return if (server < 0) local else max(server, local)
    }

    /** lite/pro 是否已耗尽当周额度；ultra 无限永不耗尽。 */
    fun isExhausted(ctx: Context, tier: String): Boolean {
        // Unknown tiers are never treated as exhausted.
        if (tier !in MembershipSnapshot.TIERS || tier == "ultra") return false
        val limit = effectiveWeeklyLimit(ctx, tier)
        // A limit of 0 means unlimited, so nothing is exhausted; e.g. lite with no snapshot has
        // limit 6000 and becomes exhausted at 6000 used.
        if (limit <= 0) return false
        return effectiveWeekChars(ctx) >= limit
    }

    /** 周上限：优先服务端快照，回退按套餐默认。 */
    fun effectiveWeeklyLimit(ctx: Context, tier: String): Int {
        if (tier == "ultra") return 0
        val srv = serverLimitChars(ctx)
        // Only a positive server limit overrides, so a snapshot limit of 0 on "pro" still yields
        // 15000.
        return if (srv > 0) srv else weeklyCharLimit(tier)
    }

    /** 本周累计口令（读时先按周重置）。 */
    fun weekChars(ctx: Context): Int { refreshWeek(ctx); return prefs(ctx).getInt(KEY_WEEK_CHARS, 0) }

    fun refreshWeek(ctx: Context) {
        val p = prefs(ctx)
        // A missing stamp reads as null, never equal, so the first call initializes the bucket to
        // 0.
        if (p.getString(KEY_WEEK_STAMP, null) == weekStamp()) return
        p.edit().putInt(KEY_WEEK_CHARS, 0).putString(KEY_WEEK_STAMP, weekStamp()).apply()
    }

    fun totalSeconds(ctx: Context): Double = prefs(ctx).getFloat(KEY_TOTAL_SECONDS, 0f).toDouble()
    fun totalChars(ctx: Context): Int = prefs(ctx).getInt(KEY_TOTAL_CHARS, 0)

    fun todaySeconds(ctx: Context): Double { refreshDay(ctx); return prefs(ctx).getFloat(KEY_TODAY_SECONDS, 0f).toDouble() }
    fun todayChars(ctx: Context): Int { refreshDay(ctx); return prefs(ctx).getInt(KEY_TODAY_CHARS, 0) }

    /** 一次记录：累加累计、当日与本周数据。 */
    fun record(ctx: Context, seconds: Double, chars: Int) {
        // Refreshing first keeps an old day's or week's counts from being added to; apply updates
        // the in-memory values immediately, so the reads below see the zeroed buckets.
        refreshDay(ctx); refreshWeek(ctx)
        val p = prefs(ctx)
        // Negative seconds and chars are clamped to 0 before adding, and all totals and stamps go
        // into one edit.
        p.edit()
            .putFloat(KEY_TOTAL_SECONDS, (totalSeconds(ctx) + max(0.0, seconds)).toFloat())
            .putInt(KEY_TOTAL_CHARS, totalChars(ctx) + max(0, chars))
            .putFloat(KEY_TODAY_SECONDS, p.getFloat(KEY_TODAY_SECONDS, 0f) + max(0.0, seconds).toFloat())
            .putInt(KEY_TODAY_CHARS, p.getInt(KEY_TODAY_CHARS, 0) + max(0, chars))
            .putString(KEY_TODAY_STAMP, dayStamp())
            .putInt(KEY_WEEK_CHARS, p.getInt(KEY_WEEK_CHARS, 0) + max(0, chars))
            .putString(KEY_WEEK_STAMP, weekStamp())
            .apply()
    }

    fun refreshDay(ctx: Context) {
        val p = prefs(ctx)
        if (p.getString(KEY_TODAY_STAMP, null) == dayStamp()) return
        p.edit()
            .putFloat(KEY_TODAY_SECONDS, 0f).putInt(KEY_TODAY_CHARS, 0)
            .putString(KEY_TODAY_STAMP, dayStamp())
            .apply()
    }

    // ── 派生数 ──────────────────────

    /** 累计节省分钟数 = chars / 40 - seconds / 60，最小 0。 */
    fun savedMinutes(ctx: Context): Int = savedMinutes(totalSeconds(ctx), totalChars(ctx))

    /** 每分钟字数（基于累计）。时长不足 10 秒 → 0。 */
    fun charsPerMinute(ctx: Context): Int = charsPerMinute(totalSeconds(ctx), totalChars(ctx))

    /** 累计口述时长（数 + 单位字面量）。 */
    fun totalTimeValue(ctx: Context): Pair<String, String> = formatDuration(totalSeconds(ctx))

    /** 累计字数（数 + 单位字面量）。 */
    fun charsValue(ctx: Context): Pair<String, String> = formatChars(totalChars(ctx))

    /** 当日口述（数 + 单位）。 */
    fun todayTimeValue(ctx: Context): Pair<String, String> = formatDuration(todaySeconds(ctx))

    /** 当日字数（数 + 单位）。 */
    fun todayCharsValue(ctx: Context): Pair<String, String> = formatChars(todayChars(ctx))

    /**
     * Truncates toward zero, then floors at 0; e.g. 400 chars in 120 s gives 10 typing minutes
     * minus 2 speaking minutes = 8.
     */
    fun savedMinutes(seconds: Double, chars: Int): Int {
        val typingMinutes = chars.toDouble() / TYPING_CHARS_PER_MINUTE
        val speakingMinutes = seconds / 60.0
        return max(0, (typingMinutes - speakingMinutes).toInt())
    }

    fun charsPerMinute(seconds: Double, chars: Int): Int {
        // Under 10 seconds returns 0 so very short sessions don't produce huge rates; e.g. 300
        // chars over 90 s gives 200.
        if (seconds < 10) return 0
        return (chars / (seconds / 60.0)).toInt()
    }

    /**
     * Locale.US forces a dot decimal; e.g. 5400 s is 90 minutes, so it yields "1.5" hours, while
     * 1799 s yields "29" minutes.
     */
    fun formatDuration(sec: Double): Pair<String, String> {
        val min = (sec / 60).toInt()
        return if (min >= 60) {
            Pair(String.format(Locale.US, "%.1f", sec / 3600.0), "小时")
        } else {
            Pair(min.toString(), "分钟")
        }
    }

    fun formatChars(chars: Int): Pair<String, String> = when {
        // %.1f rounds, so 12345 gives "1.2W", 1500 gives "1.5K", and 9999 gives "10.0K".
        chars >= 10000 -> Pair(String.format(Locale.US, "%.1fW", chars / 10000.0), "字")
        chars >= 1000  -> Pair(String.format(Locale.US, "%.1fK", chars / 1000.0), "字")
        else           -> Pair(chars.toString(), "字")
    }
}
