/*
 * Sorts strings by their value in the score map, highest first, since b's value is compared before
 * a's.
 */
package com.sellatro.app.ime.panel

class PinyinEngineApplyDeltaCompareByDescending(private val score: Map<String?, Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Every string compared must have an entry in the score map, or the !! throws.
        val it: String? = b as String?
        var arg0: Comparable<*> = this.score.get(it)!! as Comparable<*>
        val it1: String? = a as String?
        var arg1: Comparable<*> = this.score.get(it1)!! as Comparable<*>
        return compareValues(arg0, arg1)
    }
}
