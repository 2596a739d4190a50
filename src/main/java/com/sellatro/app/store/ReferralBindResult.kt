/*
 * Holds a referral bind outcome; every field except ok defaults to empty or zero.
 */
package com.sellatro.app.store

data class ReferralBindResult(
    val ok: Boolean,
    val status: String = "",
    val inviterName: String = "",
    val rewardDays: Int = 0,
    val code: String = "",
    val message: String = "",
)
