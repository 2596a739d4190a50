package com.sellatro.app.ime.panel

/** 词及其频次。 */
data class WordFreq(val word: String, val freq: Int)
