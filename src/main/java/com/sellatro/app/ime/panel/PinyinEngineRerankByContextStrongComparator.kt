/*
 * Orders (text, score) pairs by their Double score in descending order; null scores sort last and
 * null pairs throw.
 */
package com.sellatro.app.ime.panel

class PinyinEngineRerankByContextStrongComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Double>(((b as Pair<String?, Double?>?)!!.second), ((a as Pair<String?, Double?>).second))
    }
}
