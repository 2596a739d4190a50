package com.sellatro.app.store

/** 激活码列表项：`code` 为完整码，`redeemedAt` / `expiresAt` 可为 null。 */
data class CardSummary(
    val id: String,
    val code: String,
    val grantDays: Int,
    val source: String,
    val status: String,
    val tier: String,
    val redeemedAt: String?,
    val expiresAt: String?
)
