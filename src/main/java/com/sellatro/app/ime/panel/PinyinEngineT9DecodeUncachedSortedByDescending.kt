/*
 * Sorts T9Beam values by descending score, and null beams throw.
 */
package com.sellatro.app.ime.panel

class PinyinEngineT9DecodeUncachedSortedByDescending : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Double>((b as T9Beam?)!!.score, (a as T9Beam?)!!.score)
    }
}
