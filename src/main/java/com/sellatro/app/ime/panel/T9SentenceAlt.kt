package com.sellatro.app.ime.panel

/** 一条整句候选：文本 [text] 与其解码得分 [score]（越大越好）。 */
internal data class T9SentenceAlt(val text: String, val score: Double)
