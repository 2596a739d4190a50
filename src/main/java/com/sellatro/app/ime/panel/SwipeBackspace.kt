/*
 * A backspace gesture state machine built on a stack of tokens returned by removeOne, with level
 * being the stack size. Horizontal drags move the level relative to base, the level when the drag
 * locked, deleting more or popping tokens back through restoreOne. Vertical drags only set arm to
 * clear or undo. Long-press repeats go through holdDelete, and holdIntervalMs gives their timing.
 */
package com.sellatro.app.ime.panel

import kotlin.collections.ArrayDeque
import kotlin.math.abs

// 退格键滑动手势状态机：横向拖动逐级删除/恢复，纵向拖动选择"清空"或"撤销"。

class SwipeBackspace<U>(
    private val removeOne: () -> U,
    private val restoreOne: (U) -> Unit,
    private val canUndo: () -> Boolean,
) {
    private val history = ArrayDeque<U>()
    private var base = 0
    var dragging = false
        private set
    var vertical = false
        private set
    var arm = ""
        private set
    val level: Int get() = history.size

    // 把删除级数调到 target：不足则继续删，超出则逐个恢复（null 不恢复）
    private fun moveTo(target: Int) {
        while (level < target) history.addLast(removeOne())
        // Null tokens are popped without a restore call.
        while (level > target) history.removeLast()?.let(restoreOne)
    }

    // 长按连删一次；历史最多保留 MAX_LEVEL 项，拖动中不响应
    fun holdDelete(): Boolean {
        if (dragging) return false
        // At MAX_LEVEL the oldest token is dropped, so that deletion can no longer be restored by
        // dragging back.
        if (level >= MAX_LEVEL) history.removeFirst()
        history.addLast(removeOne())
        return true
    }

    // 首次越过阈值时锁定方向（长按后不进入纵向）；横向每 STEP 一级
    fun move(dx: Float, dy: Float, longPressed: Boolean) {
        // Negated so a leftward drag counts as positive, meaning more deletion.
        val x = -dx
        if (!dragging) {
            // Vertical needs no long press, |dy| of at least 30 and dy dominating; horizontal wins
            // ties.
            val v = !longPressed && abs(dy) >= VERTICAL_START && abs(dy) > abs(x)
            val h = abs(x) >= HORIZONTAL_START && abs(x) >= abs(dy)
            if (!v && !h) return
            dragging = true
            vertical = v
            base = level
        }
        if (vertical) {
            arm = when {
                // Up past 40 arms clear; down past 40 arms undo only when canUndo allows.
                dy <= -ARM_Y -> "clear"
                dy >= ARM_Y && canUndo() -> "undo"
                else -> ""
            }
            return
        }
        val steps = when {
            // E.g. x=8 gives 1 step, x=32 gives 1+24/12=3, and x=−20 gives −2, restoring two below
            // base.
            x >= HORIZONTAL_START -> 1 + ((x - HORIZONTAL_START) / STEP).toInt()
            x <= -HORIZONTAL_START -> -(1 + ((-x - HORIZONTAL_START) / STEP).toInt())
            else -> 0
        }
        // Clamped to 0..MAX_LEVEL, so the drag never restores below zero or deletes past 64.
        moveTo((base + steps).coerceIn(0, MAX_LEVEL))
    }

    companion object {
        const val MAX_LEVEL = 64
        const val HORIZONTAL_START = 8f
        const val VERTICAL_START = 30f
        const val ARM_Y = 40f
        // 按住 350ms 后连发，间隔 100ms 起按 ×0.85 递减，下限 30ms
        const val HOLD_START_MS = 350L
        const val STEP = 12f
        private const val HOLD_MIN_MS = 30L
        private const val HOLD_FIRST_MS = 100.0
        private const val HOLD_ACCEL = 0.85
        // 第 n 删后的连发间隔(n≥1)
        fun holdIntervalMs(n: Int): Long =
            maxOf(HOLD_MIN_MS, Math.round(HOLD_FIRST_MS * Math.pow(HOLD_ACCEL, (n - 1).toDouble())))
    }
}
