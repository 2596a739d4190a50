/*
 * Sorts map entries by Int value, highest first, and entries with null values end up last.
 */
package com.sellatro.app.ime.panel

class PinyinEnginePredictCtxNextComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Int>((b as Map.Entry<String?, Int?>).value, (a as Map.Entry<String?, Int?>).value)
    }
}
