/*
 * Stores the chosen keyboard skin and each skin's trial start time in the "voiceflow_prefs" shared
 * preferences, and decides whether a skin may be used. A skin is usable when the Pro/Ultra flags
 * meet its tier from HARMONY_SKINS or while its trial has time left; effectiveMode replaces an
 * unusable stored mode with FALLBACK. The internal helpers are pure, and the public wrappers feed
 * them stored values and the current clock.
 */
package com.sellatro.app.ime

import android.content.Context
import android.content.SharedPreferences

/**
 * Keyboard skin selection, persisted under `kb.theme`.
 *
 * Legacy values ("system"/"chimo"/"ink"/"indigo") are still recognised by [isLegacy].
 */
object SkinPref {
    /**
     * Also the only key the change listener reacts to, so writes of trial start times never fire
     * onChanged.
     */
    private const val KEY = "kb.theme"
    const val FALLBACK = "system"

    private val LEGACY_MODES = setOf("system", "chimo", "ink", "indigo")

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)

    fun mode(ctx: Context): String = prefs(ctx).getString(KEY, FALLBACK) ?: FALLBACK

    fun set(ctx: Context, mode: String) = prefs(ctx).edit().putString(KEY, mode).apply()

    /** 皮肤所需等级（[SkinTier]）；不在 [HARMONY_SKINS] 里的皮肤按 FREE 处理。 */
    fun requiredTier(mode: String): SkinTier =
        HARMONY_SKINS.find { it.mode == mode }?.tier ?: SkinTier.FREE

    /**
     * A tier-blocked skin still passes during its trial, e.g. a PRO skin for a free user two
     * minutes into its five-minute trial.
     */
    fun canUse(ctx: Context, mode: String, isPro: Boolean, isUltra: Boolean): Boolean =
        tierAllows(requiredTier(mode), isPro, isUltra) || trialing(ctx, mode)

    /** 配置里存的皮肤若不可用 → 回落 [FALLBACK]。 */
    fun effectiveMode(ctx: Context, isPro: Boolean, isUltra: Boolean): String {
        val m = mode(ctx)
        return if (canUse(ctx, m, isPro, isUltra)) m else FALLBACK
    }

    // ── 皮肤试用：首次开始时起算，各皮肤各自时限内可用。
    private const val TRIAL_PREFIX = "skinTrial." // key = TRIAL_PREFIX + mode，Long = startMs（0=未试用）

    /** 各皮肤试用时长：Gunmetal 3 天，其余 5 分钟。 */
    fun trialMs(mode: String): Long =
        if (mode == "gunmetal") 3L * 24L * 3600L * 1000L else 5L * 60L * 1000L

    /**
     * With start at 1,000,000 ms and now at 1,200,000 ms, a 300,000 ms trial leaves 100,000 ms, so
     * this is true; past the end the result is clamped to 0.
     */
    fun trialing(ctx: Context, mode: String): Boolean = trialLeftMs(ctx, mode) > 0

    /** 试用剩余毫秒（0=未试用/已逾期）。 */
    fun trialLeftMs(ctx: Context, mode: String): Long =
        trialLeft(prefs(ctx).getLong(TRIAL_PREFIX + mode, 0L), mode, System.currentTimeMillis())

    /** 可开试用：该皮肤需更高等级、用户尚未拥有、且从未试用。 */
    fun canTrial(ctx: Context, mode: String, isPro: Boolean, isUltra: Boolean): Boolean =
        trialOffered(requiredTier(mode), isPro, isUltra, prefs(ctx).getLong(TRIAL_PREFIX + mode, 0L))

    /** 记录试用起算时刻（已试用过则不重置）。 */
    fun startTrial(ctx: Context, mode: String) {
        // Keeps the first start time, so a repeat call after expiry grants no second trial.
        if (prefs(ctx).getLong(TRIAL_PREFIX + mode, 0L) > 0) return
        prefs(ctx).edit().putLong(TRIAL_PREFIX + mode, System.currentTimeMillis()).apply()
    }

    /** 纯函数：FREE 恒允；PRO→Pro 或 Ultra；ULTRA→仅 Ultra。 */
    internal fun tierAllows(tier: SkinTier, isPro: Boolean, isUltra: Boolean): Boolean = when (tier) {
        SkinTier.FREE -> true
        SkinTier.PRO -> isPro || isUltra
        SkinTier.ULTRA -> isUltra
    }

    /** 纯函数：按皮肤时限/起算时刻/当前时刻求剩余毫秒（0=未试用/已逾期）。 */
    internal fun trialLeft(startMs: Long, mode: String, nowMs: Long): Long =
        if (startMs <= 0) 0L else (startMs + trialMs(mode) - nowMs).coerceAtLeast(0L)

    /** 纯函数：该档给不给试用——需更高等级、当前未拥有、从未试用过。 */
    internal fun trialOffered(tier: SkinTier, isPro: Boolean, isUltra: Boolean, startMs: Long): Boolean =
        tier != SkinTier.FREE && !tierAllows(tier, isPro, isUltra) && startMs <= 0

    fun isLegacy(mode: String): Boolean = mode in LEGACY_MODES

    /** Calls [onChanged] with the current mode whenever `kb.theme` changes; unregister via [stopListening]. */
    fun listen(ctx: Context, onChanged: (String) -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        // Re-reads the mode from prefs on each change; callers keep the returned object to pass to
        // stopListening.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
            if (k == KEY) onChanged(mode(ctx))
        }
        prefs(ctx).registerOnSharedPreferenceChangeListener(l)
        return l
    }

    fun stopListening(ctx: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs(ctx).unregisterOnSharedPreferenceChangeListener(listener)
}
