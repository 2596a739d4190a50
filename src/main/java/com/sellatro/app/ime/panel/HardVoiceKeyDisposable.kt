/*
 * When a Compose effect is disposed, detaches the stored action lambda from HardVoiceKey.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.DisposableEffectResult
import com.sellatro.app.ime.HardVoiceKey

internal class HardVoiceKeyDisposable(private val action: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        HardVoiceKey.detach(action)
    }
}
