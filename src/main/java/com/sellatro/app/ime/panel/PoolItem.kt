package com.sellatro.app.ime.panel

/** One pool row: replacement [text] for [consume] raw tokens. */
internal data class PoolItem(
    val text: String,
    val consume: Int,
    val freq: Double,
    val prior: Double,
    val corrected: Boolean = false,
    val abbreviation: Boolean = false,
    val mixed: Boolean = false,
    /** Confirmed by the dictionary as an exact word. */
    val dictionaryHit: Boolean = false,
)
