/*
 * Immutable value holding a word, its count and a Long last value.
 */
package com.sellatro.app.store

data class PendingTerm(
    val word: String,
    val count: Int,
    val last: Long,
)
