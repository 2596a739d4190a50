/*
 * Holds at most one deferred learning action. defer runs any earlier action first. onHostBackspace
 * drops the action only when the edit count matches the one recorded.
 */
package com.sellatro.app.ime.panel

/** 延迟执行的候选学习：宿主退格且编辑计数未变时撤销，否则先执行。 */
class PendingLearning {
    private var learn: (() -> Unit)? = null
    private var edits = -1

    fun flush() {
        val pending = learn ?: return
        learn = null
        pending()
    }

    fun defer(learn: () -> Unit, edits: Int) {
        flush()
        this.learn = learn
        this.edits = edits
    }

    fun onHostBackspace(edits: Int) {
        if (learn != null && edits == this.edits) {
            learn = null
        } else {
            flush()
        }
    }
}
