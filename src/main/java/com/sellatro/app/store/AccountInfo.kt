package com.sellatro.app.store

/**
 * 云端账号信息：用户 id、昵称、邮箱与 accessToken。
 */
data class AccountInfo(
    val userId: String = "",
    val nickname: String = "",
    val email: String = "",
    val accessToken: String = ""
)
