package com.sellatro.app.ime.panel

/** T9 解码束中的一条路径：已拼出的字母 [letters]、末字 [last]、累计得分 [score] 与首音节 [head]。 */
internal data class T9Beam(val letters: String, val last: String, val score: Double, val head: String)
