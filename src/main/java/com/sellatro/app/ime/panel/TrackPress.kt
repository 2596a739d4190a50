/*
 * Marks one gesture as pressed from its first down until release or cancellation.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * 单次手势的按下追踪：首次按下时置 true，抬起或取消后置回 false。
 */
internal suspend fun AwaitPointerEventScope.trackPress(down: MutableState<Boolean>) {
    // requireUnconsumed = false means a down already consumed by another handler still counts as a
    // press.
    awaitFirstDown(requireUnconsumed = false)
    down.value = true
    try {
        waitForUpOrCancellation()
    } finally {
        down.value = false
    }
}
