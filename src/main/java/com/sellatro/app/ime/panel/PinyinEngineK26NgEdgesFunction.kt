package com.sellatro.app.ime.panel

/**
 * Wraps receiver.k26NgEdges as a (String) -> List function value.
 */
internal class PinyinEngineK26NgEdgesFunction(private val receiver: PinyinEngine) : (String) -> List<Pair<String, Double>> {
    override fun invoke(sub: String): List<Pair<String, Double>> {
        return receiver.k26NgEdges(sub)
    }
}
