/*
 * Compares map entries by value in descending order, so the values must be comparable with each
 * other.
 */
package com.sellatro.app.ime.panel

class PinyinEngineNgFinalsCompareByDescending : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Map.Entry<*, *>).value as Comparable<*>?, (a as Map.Entry<*, *>).value as Comparable<*>?)
    }
}
