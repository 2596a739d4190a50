package com.sellatro.app.store

import java.time.Instant

/**
 * 会员快照。
 */
data class MembershipSnapshot(
    val tier: String = "",
    val status: String = "active",
    val expiresAt: String? = null,
) {
    /** Effective tier of this snapshot at nowMs; empty if the tier is unknown, inactive or expired. */
    fun effectiveTier(nowMs: Long = System.currentTimeMillis()): String {
        if (tier !in TIERS) return ""
        if (tier == "free") return tier
        if (status != "active") return ""
        // A missing, blank or literal "null" expiry means no end date, so the tier stays in
        // effect.
        val until = expiresAt?.takeIf { it.isNotBlank() && it != "null" } ?: return tier
        // An unparsable expiry yields empty.
        return runCatching {
            if (Instant.parse(until).toEpochMilli() > nowMs) tier else ""
        }.getOrDefault("")
    }

    companion object {
        val TIERS = setOf("free", "pro", "ultra")
    }
}
