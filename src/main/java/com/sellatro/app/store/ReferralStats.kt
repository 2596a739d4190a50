/*
 * Holds referral counters, all defaulting to zero; ReferralOverview reads progress.
 */
package com.sellatro.app.store

data class ReferralStats(
    val registered: Int = 0,
    val qualified: Int = 0,
    val progress: Int = 0,
    val rewardedDays: Int = 0,
    val remainingThisYear: Int = 0
)
