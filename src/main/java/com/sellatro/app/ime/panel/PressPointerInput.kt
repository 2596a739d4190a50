/*
 * Loops trackPress over every gesture, sharing one down flag.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 包住 awaitEachGesture 的协程外壳；单次手势逻辑由 trackPress 承载。
 * 无论正常结束还是被取消，最后都把按下状态复位。
 */
internal suspend fun PointerInputScope.pressPointerInput(down: MutableState<Boolean>) {
    try {
        awaitEachGesture {
            trackPress(down)
        }
    } finally {
        // Also runs when the coroutine is cancelled, so a press cut off mid-gesture leaves down
        // false.
        down.value = false
    }
}
