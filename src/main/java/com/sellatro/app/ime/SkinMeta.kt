package com.sellatro.app.ime

/**
 * 皮肤目录元数据。
 *
 * @param preview 预览色盘
 */
data class SkinMeta(
    val mode: String,
    val name: String,
    val series: String,
    val tier: SkinTier,
    val preview: SkinPreview,
)
