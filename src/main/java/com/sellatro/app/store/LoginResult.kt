package com.sellatro.app.store

/**
 * 登录响应。
 * trialDeviceUsed：本设备是否已使用过试用。
 */
data class LoginResult(
    val accessToken: String,
    val userId: String,
    val email: String,
    val tier: String,
    val trialDeviceUsed: Boolean = false,
    val status: String = "active",
    val expiresAt: String? = null,
    /** 本次绑码结果，可为 null。 */
    val referral: ReferralBindResult? = null,
)
