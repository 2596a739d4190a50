/*
 * Turns one press on the clipboard delete key into a single ClipboardDeleteAction when it ends.
 * Horizontal drags and repeat holds go to a SwipeBackspace built from removeOne, restoreOne and
 * canUndo. A mostly vertical drag switches to a local vertical mode that sets its own arm string.
 * Once finish has run, every method returns early and finish reports NONE.
 */
package com.sellatro.app.ime.panel

class ClipboardDeleteGesture<U>(
    removeOne: () -> U,
    restoreOne: (U) -> Unit,
    private val canUndo: () -> Boolean,
) {
    companion object {
        /**
         * Hysteresis: 48 dp up arms "clear" after a repeat, but an armed clear holds until the
         * drag rises above -40, so dy = -44 keeps clear but won't arm it.
         */
        const val HOLD_CLEAR_Y = 48f
        const val HOLD_CLEAR_OFF_Y = 40f
    }

    private val swipe = SwipeBackspace(removeOne, restoreOne, canUndo)
    private var pressedDelete = false
    private var held = 0
    private var appleVertical = false
    /**
     * Holds "", "hint", "clear" or "undo" while in vertical mode; arm reports it.
     */
    private var verticalArm = ""
    private var finished = false

    val dragging: Boolean get() = appleVertical || swipe.dragging
    val arm: String
        get() = if (finished && pressedDelete) ""
            else if (appleVertical) verticalArm
            else if (pressedDelete && held > 0 && !swipe.dragging) "hint" else swipe.arm
    /**
     * The first repeat waits 350 ms; later gaps come from holdIntervalMs on the repeat count.
     */
    val nextRepeatDelayMs: Long get() = if (held == 0) 350L else SwipeBackspace.holdIntervalMs(held)

    fun pressDelete() {
        if (finished || pressedDelete) return
        pressedDelete = true
        // The Boolean result is ignored, so held stays 0 and counts only repeats from
        // holdDelete().
        swipe.holdDelete()
    }

    fun move(dxDp: Float, dyDp: Float) {
        if (finished) return
        if (pressedDelete && !dragging) {
            // After a repeat, a 48 dp upward drag arms clear at once and never reaches swipe.
            if (held > 0 && dyDp <= -HOLD_CLEAR_Y) {
                appleVertical = true
                verticalArm = "clear"
                return
            }
            // Before any repeat: dx 10, dy 35 qualifies; dx 40, dy 35 does not.
            if (held == 0 && kotlin.math.abs(dyDp) >= 30f && kotlin.math.abs(dyDp) > kotlin.math.abs(dxDp)) {
                // A mostly vertical drag promotes to Delete and can then restore Undo or arm Clear.
                swipe.move(8f, 0f, false)
                appleVertical = true
            }
        }
        if (appleVertical) {
            // With repeats only clear and hint toggle; otherwise 40 dp up clears and 40 dp down
            // restores only if canUndo.
            verticalArm = if (held > 0) {
                if (dyDp <= -(if (verticalArm == "clear") HOLD_CLEAR_OFF_Y else HOLD_CLEAR_Y)) "clear" else "hint"
            } else when {
                dyDp <= -HOLD_CLEAR_OFF_Y -> "clear"
                dyDp >= 40f && canUndo() -> "undo"
                else -> ""
            }
            return
        }
        swipe.move(dxDp, dyDp, held > 0)
    }

    // Long-press repeat and direct swipe are mutually exclusive: once either mode
    // starts, neither mode may spill into the other.
    fun holdDelete() {
        if (finished || dragging) return
        if (swipe.holdDelete()) held++
    }

    fun finish(cancelled: Boolean = false): ClipboardDeleteAction {
        if (finished) return ClipboardDeleteAction.NONE
        // Read before finished is set, since arm then returns "" once pressDelete ran.
        val armed = arm
        finished = true
        if (cancelled) return ClipboardDeleteAction.NONE
        return when {
            armed == "clear" -> ClipboardDeleteAction.CLEAR
            armed == "undo" -> ClipboardDeleteAction.RESTORE
            // TAP needs pressDelete never called; a pressed gesture ends as NONE unless clear or
            // undo is armed.
            !dragging && held == 0 && !pressedDelete -> ClipboardDeleteAction.TAP
            else -> ClipboardDeleteAction.NONE
        }
    }

}
