package com.sellatro.app.ime

/** Skin preview colours (ARGB longs) plus optional image and per-skin overrides. */
data class SkinPreview(
    val bg: Long,
    val key: Long,
    val keyText: Long,
    val accent: Long,
    // Drawable name of the skin's preview image; null ⇒ none.
    val image: String? = null,
    // Per-skin top-bar text colour; null ⇒ theme default.
    val barText: Long? = null,
    // Per-skin keycap border colour; null ⇒ theme default.
    val keyBorder: Long? = null,
)
