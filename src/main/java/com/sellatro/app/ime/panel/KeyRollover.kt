/*
 * Holds one process-wide pending key action. press replaces it without running it. flush runs it,
 * clears it and bumps epoch. release drops it only when the same id, compared by identity, still
 * owns it.
 */
package com.sellatro.app.ime.panel

/**
 * 多指连按：按下时登记当前键及其待定动作，flush 时立即执行上一键的待定动作并清空，
 * 同一键 release 时只清空登记而不执行。
 */
object KeyRollover {
    private var owner: Any? = null
    private var settle: (() -> Unit)? = null
    // 每次 flush 递增；调用方据此判断所捕获的值是否已过期
    var epoch = 0L; private set

    /** 立即执行并清空待定动作。 */
    fun flush() { val f = settle; settle = null; owner = null; f?.invoke(); epoch++ }

    fun press(id: Any, onSettle: () -> Unit) { owner = id; settle = onSettle }

    fun release(id: Any) { if (owner === id) { owner = null; settle = null } }

    /** 纪元未变时清空登记，不执行待定动作。 */
    fun clearOwned(owner: Long) {
        if (epoch == owner) {
            KeyRollover.owner = null
            settle = null
        }
    }
}
