package com.sellatro.app.ime.panel

/**
 * Wraps receiver.d14NgEdges as a (String) -> List function value.
 */
internal class PinyinEngineD14NgEdgesFunction(private val receiver: PinyinEngine) : (String) -> List<Pair<String, Double>> {
    override fun invoke(sub: String): List<Pair<String, Double>> {
        return receiver.d14NgEdges(sub)
    }
}
