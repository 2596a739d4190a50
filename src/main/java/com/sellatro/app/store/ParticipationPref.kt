/*
 * Keeps the participation switch, the invite flag and the serialized PrivacyBudget in one private
 * preferences file. The switch and the invite flag default to false. canParticipate and
 * joinDecision both require the invite and the switch, and joinDecision also asks the stored
 * budget whether a round with the given epsilon and delta may join at nowMs. joinDecision only
 * reads the budget, and saving the updated budget is done through saveBudget.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import com.sellatro.app.learn.PrivacyBudget

/**
 * 用户是否参与共同改进的开关。**默认关**。
 */
object ParticipationPref {
    private const val PREFS = "voiceflow_participation"
    private const val KEY = "federatedLearning"
    private const val KEY_BUDGET = "privacyBudget"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY, false)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY, on).apply()
    }

    private const val KEY_INVITED = "invited"

    /**
     * **参与共同改进是内测邀请制**——没被邀请的设备 invited 默认 false。
     */
    fun isInvited(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_INVITED, false)

    fun setInvited(ctx: Context, invited: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_INVITED, invited).apply()
    }

    /**
     * **可参与 = 被邀请 ∧ 开着开关**。非邀请设备永不参与。
     */
    fun canParticipate(ctx: Context): Boolean = isInvited(ctx) && isEnabled(ctx)

    /** 本机记下的隐私预算；没存过时由 [PrivacyBudget.fromWire] 给出初始值。 */
    fun budget(ctx: Context): PrivacyBudget =
        PrivacyBudget.fromWire(prefs(ctx).getString(KEY_BUDGET, null))

    fun saveBudget(ctx: Context, budget: PrivacyBudget) {
        // Whatever toWire produces is what fromWire parses on the next budget call.
        prefs(ctx).edit().putString(KEY_BUDGET, budget.toWire()).apply()
    }

    /**
     * "现在能不能再参与一轮"。
     *
     * null = 可以参与。非 null 给出原因：不在名单、没开开关，或 [PrivacyBudget.Decision] 的名字。
     */
    fun joinDecision(ctx: Context, nowMs: Long, roundEpsilon: Double, roundDelta: Double): String? {
        // The checks run in a fixed order, so only the first unmet condition is reported: not
        // invited, then switch off, then the budget.
        if (!isInvited(ctx)) return "不在内测名单"
        if (!isEnabled(ctx)) return "未开启参与共同改进"
        val d = budget(ctx).canJoin(nowMs, roundEpsilon, roundDelta)
        // OK maps to null, and any other decision is returned as its enum name.
        return if (d == PrivacyBudget.Decision.OK) null else d.name
    }
}
