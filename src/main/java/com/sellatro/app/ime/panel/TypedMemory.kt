/*
 * Buffers committed text for one field; flush teaches each run of two or more ASCII letters to the
 * English corrector unless the field is sensitive.
 */
package com.sellatro.app.ime.panel

/**
 * 本次输入框会话里上屏过的文字。输入框结束时 [flush]：非密码框把其中的英文词记为用户词
 * （之后不再被纠错），密码框什么也不留；两种情况都清空。
 */
object TypedMemory {
    private val typed = StringBuilder()

    @Synchronized fun record(text: String) { typed.append(text).append(' ') }


    @Synchronized fun flush(sensitive: Boolean) {
        if (!sensitive) {
            Regex("[A-Za-z]{2,}").findAll(typed).forEach { EnglishCorrector.shared.addUserWord(it.value) }
        }
        typed.setLength(0)
    }
}
