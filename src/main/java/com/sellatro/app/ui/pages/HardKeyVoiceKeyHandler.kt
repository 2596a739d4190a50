/*
 * Wraps onRecordKey as a key-event callback that holds the state it needs, so an instance can be
 * passed where a KeyEvent-to-Boolean function is expected; invoke unwraps the Compose event and
 * onKey accepts the Android event directly.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.view.KeyEvent as AKeyEvent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import com.sellatro.app.store.HardVoiceHotkeyPref

import java.util.HashSet

/** onKeyEvent 入口:转发到 [onRecordKey],返 true 消费键事件. */
internal class HardKeyVoiceKeyHandler(
    private val held: HashSet<Int>,
    private val recording: MutableState<Boolean>,
    private val soloMod: MutableState<Int>,
    private val hint: MutableState<String>,
    private val ctx: Context,
    private val hotkey: MutableState<HardVoiceHotkeyPref.Hotkey?>,
) : (KeyEvent) -> Boolean {
    /**
     * The Compose event is unwrapped to the Android KeyEvent that onRecordKey takes.
     */
    override fun invoke(event: KeyEvent): Boolean = onKey(event.nativeKeyEvent)
    /**
     * The same held set and state holders go to every call, so they carry over between key events;
     * onRecordKey's result is returned unchanged.
     */
    fun onKey(event: AKeyEvent): Boolean = onRecordKey(held, recording, soloMod, hint, ctx, hotkey, event)
}
