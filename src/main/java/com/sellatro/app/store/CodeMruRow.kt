package com.sellatro.app.store

/** 一行 MRU：码 + 词 + 时间 + 次数 + composed 标记。 */
data class CodeMruRow(val code: String, val word: String, val time: Long, val count: Int, val composed: Boolean = true)
