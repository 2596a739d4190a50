package com.sellatro.app.store

/** 规则参数及默认值。 */
data class ReferralRules(
    val qualifyChars: Int = 6000,
    val rewardDays: Int = 30,
    val inviteeRewardDays: Int = 30,
    val friendsPerReward: Int = 3,
    val yearlyCapRewards: Int = 12,
    val bindWindowDays: Int = 7
)
