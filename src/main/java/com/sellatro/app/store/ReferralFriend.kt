package com.sellatro.app.store

/** 我邀请的好友行项目。 */
data class ReferralFriend(
    val id: String,
    val name: String,
    val boundAt: String,
    val chars: Int,
    val status: String,
    val voidReason: String,
    val qualifiedAt: String,
    val claimed: Boolean
)
