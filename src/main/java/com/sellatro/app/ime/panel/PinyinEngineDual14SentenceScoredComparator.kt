/*
 * Orders T9DpState values by score, highest first, and a null state throws.
 */
package com.sellatro.app.ime.panel

class PinyinEngineDual14SentenceScoredComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Double>((b as T9DpState?)!!.score, (a as T9DpState?)!!.score)
    }
}
