/*
 * Sorts pairs by their Int second value in ascending order, and null values come first.
 */
package com.sellatro.app.ime.panel

class PinyinEngineKeepT9PinSlotsComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Int>((a as Pair<String?, Int?>).second, (b as Pair<String?, Int?>).second)
    }
}
