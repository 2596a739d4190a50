/*
 * When a Compose effect is disposed, detaches its PinyinState from PinyinBridge.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.DisposableEffectResult

internal class PinyinBridgeDisposable(private val pinyin: PinyinState) : DisposableEffectResult {
    override fun dispose() {
        PinyinBridge.detach(pinyin)
    }
}
