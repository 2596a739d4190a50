package com.sellatro.app.store

/** 更新信息：对应服务器上 android.json 的字段。 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,     // APK 下载地址
    val notes: String,   // 改了些什么
)
