package com.sellatro.app.ime.panel

/**
 * Wraps receiver.segment as a (String) -> List<String> function value.
 */
internal class PinyinEngineLoad2Segment(private val receiver: PinyinEngine) : (String) -> List<String> {
    override fun invoke(p0: String): List<String> {
        return receiver.segment(p0)
    }
}
