/*
 * Plain value holder for three strings: key, title and sub.
 */
package com.sellatro.app.ime

data class SkinSeries(
    val key: String,
    val title: String,
    val sub: String,
)
