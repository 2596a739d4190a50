/*
 * Immutable record for one word; only word is required, and freq starts at 1.
 */
package com.sellatro.app.store

data class DictEntry(
    val word: String,
    val auto: Boolean = false,
    val freq: Int = 1,
    val last: Long = 0L,
)
