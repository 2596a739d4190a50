package com.sellatro.app.store

/**
 * Entitlement as reported by the account backend: the tier, whether the device's trial has been
 * spent, and the membership status and expiry.
 */
data class EntitlementInfo(
    val tier: String,
    val trialDeviceUsed: Boolean,
    val status: String = "active",
    val expiresAt: String? = null,
) {
    /**
     * trialDeviceUsed is left out of the snapshot. applyInfo passes it to TrialNotice separately.
     */
    fun snapshot() = MembershipSnapshot(tier, status, expiresAt)
}
