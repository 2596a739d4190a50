package com.sellatro.app.store

/** 使用技巧短视频，以 assets/tips/<id>.mp4 内置。 */
data class UsageTip(val id: String, val title: String, val desc: String, val durS: Int, val sha256: String) {
    /**
     * Relative to the assets root; id must match the bundled file name.
     */
    val assetPath: String get() = "tips/$id.mp4"   // assets 内相对路径
}
