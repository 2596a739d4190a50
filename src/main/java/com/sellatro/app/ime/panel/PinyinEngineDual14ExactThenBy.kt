/*
 * Runs another comparator first and breaks its ties by the triples' second element, in ascending
 * order.
 */
package com.sellatro.app.ime.panel

class PinyinEngineDual14ExactThenBy(private val thisThenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare: Int = this.thisThenBy.compare(a, b)
        // A nonzero result from the wrapped comparator decides the order; e.g. on equal frequency,
        // a second value of 2 sorts before 5.
        if (previousCompare != 0) return previousCompare
        val arg0: Comparable<*>? = (a as Triple<*, *, *>).second as Comparable<*>?
        val arg1: Comparable<*>? = (b as Triple<*, *, *>).second as Comparable<*>?
        return compareValues(arg0, arg1)
    }
}
