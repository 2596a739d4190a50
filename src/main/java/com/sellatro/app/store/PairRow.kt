package com.sellatro.app.store

/** （前一词 → 后接词）一行：出现次数与最近一次时间。 */
data class PairRow(val prev: String, val next: String, val count: Int, val last: Long)
