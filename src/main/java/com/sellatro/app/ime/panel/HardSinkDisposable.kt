/*
 * Ends a Compose disposable effect by detaching its KeyboardPanelHardSink from HardKeyboard.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.DisposableEffectResult
import com.sellatro.app.ime.HardKeyboard

internal class HardSinkDisposable(private val hardSink: KeyboardPanelHardSink) : DisposableEffectResult {
    override fun dispose() {
        HardKeyboard.detach(hardSink)
    }
}
