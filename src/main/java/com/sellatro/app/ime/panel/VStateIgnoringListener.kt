package com.sellatro.app.ime.panel

import com.sellatro.app.voice.VState

/** State sink that ignores every transition. */
internal object VStateIgnoringListener : (VState) -> Unit {
    /**
     * Empty body: every state passed in is dropped.
     */
    override fun invoke(state: VState) {}
}
