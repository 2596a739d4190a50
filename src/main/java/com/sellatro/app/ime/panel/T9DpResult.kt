package com.sellatro.app.ime.panel

/** 一条候选：整句文本 + 音节拼写 + 整串可编码变体及其得分、状态。 */
internal class T9DpResult(val seq: String, val text: String, val spelling: String?,
                          val alts: List<String> = emptyList(),
                          val scores: List<Double> = emptyList(),
                          val states: List<T9DpState> = emptyList(),
)
