package com.sellatro.app.store

/** 激活码兑换结果。 */
data class CardActivateResult(
    val tier: String,
    val grantDays: Int,
    val expiresAt: String?
)
