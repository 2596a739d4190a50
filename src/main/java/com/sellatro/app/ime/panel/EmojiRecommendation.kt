/*
 * Holds an emoji with its trigger text and alternative strings; as a data class, equality compares
 * all three fields.
 */
package com.sellatro.app.ime.panel

data class EmojiRecommendation(
    val emoji: String,
    val trigger: String,
    val alternatives: List<String>,
)
