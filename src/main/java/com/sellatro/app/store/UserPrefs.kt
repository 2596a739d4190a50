package com.sellatro.app.store

/** 用户偏好。 */
data class UserPrefs(
    val polishFormat: String,
    val zhVariant: String,
    val enVariant: String,
)
