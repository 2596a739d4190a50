package com.sellatro.app.store

/** 我被邀请的关系概况。 */
data class ReferralInvitedBy(
    val name: String,
    val chars: Int,
    val status: String,
    val rewardDays: Int
)
