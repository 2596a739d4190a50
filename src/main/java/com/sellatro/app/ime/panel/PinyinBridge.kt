package com.sellatro.app.ime.panel

/**
 * Process-wide access to the live pinyin buffer for the picture keyboard.
 */
object PinyinBridge {
    @Volatile private var current: PinyinState? = null

    fun attach(state: PinyinState) { current = state }
    /**
     * Ignores a state that is no longer current, so a newer attach is kept.
     */
    fun detach(state: PinyinState) { if (current === state) current = null }

    fun backspace(): Boolean = current?.backspace() ?: false

    fun discard() {
        current?.clear()
    }
}
