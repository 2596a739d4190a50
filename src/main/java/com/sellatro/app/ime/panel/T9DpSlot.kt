package com.sellatro.app.ime.panel

/** 一串按键的解码槽：串 [seq]、前文 [prev] 与各位置的候选状态 [states]。 */
internal class T9DpSlot(val seq: String, val prev: String, val long: Boolean, val ng: Boolean,
                       val states: Array<ArrayList<T9DpState>>)
