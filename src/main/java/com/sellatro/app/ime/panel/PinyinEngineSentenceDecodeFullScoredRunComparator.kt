/*
 * Orders (score, text) pairs by score, highest first; null scores sort last and null pairs throw.
 */
package com.sellatro.app.ime.panel

class PinyinEngineSentenceDecodeFullScoredRunComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Double>((b as Pair<Double?, String?>?)!!.first, (a as Pair<Double?, String?>).first)
    }
}
