package com.sellatro.app.store

/** 一组模糊音：存储用的 [key] 与界面显示的 [label]。 */
data class FuzzyPair(val key: String, val label: String)
