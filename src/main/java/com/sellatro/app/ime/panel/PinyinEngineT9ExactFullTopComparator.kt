/*
 * Sorts pairs by their Int second value, highest first, and null values sort last.
 */
package com.sellatro.app.ime.panel

class PinyinEngineT9ExactFullTopComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Int>((b as Pair<String?, Int?>).second, (a as Pair<String?, Int?>).second)
    }
}
