package com.sellatro.app.ime.panel

/** 一条推荐规则：命中 [phrases] 任一即按 [score] 竞争推荐该组 [emojis]。 */
internal class EmojiRule(val phrases: List<String>, val emojis: List<String>, val score: Int = 0)
