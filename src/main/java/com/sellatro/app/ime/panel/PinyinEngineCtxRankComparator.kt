/*
 * Sorts map entries by their Int value, largest first; entries with a null value sort last.
 */
package com.sellatro.app.ime.panel

class PinyinEngineCtxRankComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Int>((b as Map.Entry<String?, Int?>).value, (a as Map.Entry<String?, Int?>).value)
    }
}
