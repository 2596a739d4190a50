/*
 * Breaks ties left by the wrapped comparator by comparing the entry keys in ascending order.
 */
package com.sellatro.app.ime.panel

class PinyinEngineNgFinalsThenBy(private val thisThenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        var arg1: Map.Entry<*, *>
        var arg0: Map.Entry<*, *>
        val previousCompare: Int = this.thisThenBy.compare(a, b)
        // Keys are compared only on a tie; e.g. with equal values, the string key "an" sorts
        // before "ang".
        if (previousCompare != 0) return previousCompare
        arg0 = a as Map.Entry<*, *>
        arg1 = b as Map.Entry<*, *>
        return compareValues(arg0.key as Comparable<*>?, arg1.key as Comparable<*>?)
    }
}
