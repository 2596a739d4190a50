package com.sellatro.app.ime.panel

/** Action that does nothing. */
internal object NoOpAction : Function0<Unit> {
    /**
     * Shared single instance whose call has no effect.
     */
    override fun invoke() {}
}
