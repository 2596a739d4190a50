package com.sellatro.app.store

/** 一条替换规则：识别结果里的 [from] 换成 [to]。 */
data class ReplaceRule(val from: String, val to: String)
