package com.sellatro.app.store

/** 邀请码查询结果；inviterName 默认为空串。 */
data class ReferralLookup(val valid: Boolean, val inviterName: String = "")
