package com.sellatro.app.ime.panel

/**
 * Wraps receiver.d14NgEdges as a (String) -> List function value.
 */
internal class PinyinEngineDual14SentenceNgramLayers(private val receiver: PinyinEngine) : (String) -> List<Pair<String, Double>> {
    override fun invoke(p0: String): List<Pair<String, Double>> {
        return receiver.d14NgEdges(p0)
    }
}
