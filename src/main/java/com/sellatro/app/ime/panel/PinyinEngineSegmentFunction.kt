package com.sellatro.app.ime.panel

/**
 * Wraps receiver.segment as a (String) -> List<String> function value.
 */
internal class PinyinEngineSegmentFunction(private val receiver: PinyinEngine) : (String) -> List<String> {
    override fun invoke(buffer: String): List<String> {
        return receiver.segment(buffer)
    }
}
