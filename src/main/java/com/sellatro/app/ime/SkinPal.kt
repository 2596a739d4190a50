package com.sellatro.app.ime

/** Palette for one keyboard skin. All colors are ARGB values. */
data class SkinPal(
    val bg: Long, val keyBg: Long, val funcBg: Long, val ink: Long, val subtle: Long,
    val accent: Long, val pressBg: Long, val segOn: Long,
    // optional overrides (null when the skin does not set them)
    val barInk: Long? = null, val barSub: Long? = null,
    val keyBorder: Long? = null, val funcBorder: Long? = null,
    val shadowColor: Long? = null,   // key drop shadow color
    val shadowRadius: Float? = null, // key drop shadow radius
    val keyR: Float? = null,         // per-skin key corner radius
)
