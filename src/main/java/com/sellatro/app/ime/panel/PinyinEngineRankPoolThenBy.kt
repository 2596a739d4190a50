/*
 * Breaks the wrapped comparator's ties by each string's value in the order HashMap, smallest
 * first.
 */
package com.sellatro.app.ime.panel

class PinyinEngineRankPoolThenBy(
    private val thisThenBy: Comparator<Any?>,
    private val order: HashMap<String?, Any?>
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        var previousCompare: Int = this.thisThenBy.compare(a, b)
        // Only ties reach this step, and a is passed before b, so a smaller order value wins; e.g.
        // order 0 sorts before order 4.
        if (previousCompare == 0) {
            val it: String? = a as String?
            var arg0: Comparable<*> = this.order.get(it)!! as Comparable<*>
            val it1: String? = b as String?
            var arg1: Comparable<*> = this.order.get(it1)!! as Comparable<*>
            previousCompare = compareValues(arg0, arg1)
        }
        return previousCompare
    }
}
