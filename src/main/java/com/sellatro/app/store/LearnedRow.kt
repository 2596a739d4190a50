/*
 * One learned word, with its frequency, last-use time and optional code data.
 */
package com.sellatro.app.store

/** 学习词条的一行：词、词频、最近使用时间及可选的编码信息。 */
data class LearnedRow(
    val word: String,
    val freq: Int,
    val last: Long,
    val code: String = "",
    val form: String = "",
    val codeCount: Int = 0,
    val codeLast: Long = 0,
) {
    /**
     * Code data counts only when code, form and count are all set.
     */
    val hasCode: Boolean get() = code.isNotEmpty() && form.isNotEmpty() && codeCount > 0
}
