/*
 * Holds one release note's version, date, title and list of items.
 */
package com.sellatro.app.store

data class ReleaseNote(
    val version: String,
    val date: String,
    val title: String,
    val items: List<String>,
)
