package com.sellatro.app.ime.panel

/** 一个预定义表情格：id + 展示 emoji + 标签。 */
data class EmojiItem(val id: String, val emoji: String, val label: String)
