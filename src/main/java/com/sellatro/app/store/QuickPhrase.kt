package com.sellatro.app.store

/**
 * 一条常用语 = 标题（可空，空时 UI 用 text 首行兜底）+ 正文(text)。
 */
data class QuickPhrase(val id: String, val title: String, val text: String, val createdAt: Long) {
    /** 列表展示标题：title 优先；为空用 text 首行；再为空用原文兜底。 */
    val displayTitle: String
        get() = title.trim().ifEmpty { text.lineSequence().firstOrNull()?.trim().orEmpty() }
            .ifEmpty { text }
}
