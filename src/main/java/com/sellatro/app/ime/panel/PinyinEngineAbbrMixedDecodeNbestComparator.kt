/*
 * Orders (score, text) pairs by score, highest first, because b's score is passed before a's.
 */
package com.sellatro.app.ime.panel

class PinyinEngineAbbrMixedDecodeNbestComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Pair<Double?, String?>).first, (a as Pair<Double?, String?>).first)
    }
}
