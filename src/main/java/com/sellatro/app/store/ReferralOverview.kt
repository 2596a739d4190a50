/*
 * Groups the referral state (code, link, rules, stats, friends, inviter, unseen items) and derives
 * the current slot's progress from rules and stats.
 */
package com.sellatro.app.store

/**
 * 邀请有礼概览。
 */
data class ReferralOverview(
    val enabled: Boolean,
    val code: String,
    val link: String,
    val rules: ReferralRules,
    val stats: ReferralStats,
    val friends: List<ReferralFriend>,
    val invitedBy: ReferralInvitedBy?,
    val canBind: Boolean,
    val bindDeadline: String,
    val unseen: List<ReferralUnseen>
) {
    /** 每格所需人数（规则未给出正数时取 3），及当前格已累计人数（不超过每格人数）。 */
    val perReward: Int get() = if (rules.friendsPerReward > 0) rules.friendsPerReward else 3
    /**
     * For example, friendsPerReward 0 and progress 5 give perReward 3, so this is 3.
     */
    val progressFilled: Int get() = stats.progress.coerceAtMost(perReward)
}
