/*
 * Sorts map entries by their Double value, highest first, with null values placed last.
 */
package com.sellatro.app.ime.panel

class PinyinEngineSingleLetterCharsComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Double>(((b as Map.Entry<String?, Double?>).value), ((a as Map.Entry<String?, Double?>).value))
    }
}
