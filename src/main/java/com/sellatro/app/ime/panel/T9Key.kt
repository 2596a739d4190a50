package com.sellatro.app.ime.panel

/** 一个键：[digit] 键面数字；[letters] 该键对应的字母。 */
data class T9Key(
    val digit: String,
    val letters: String,
)
