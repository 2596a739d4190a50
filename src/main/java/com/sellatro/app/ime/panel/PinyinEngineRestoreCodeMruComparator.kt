/*
 * Sorts CodeSel entries by time in ascending order, so the oldest come first and the latest come
 * last.
 */
package com.sellatro.app.ime.panel

class PinyinEngineRestoreCodeMruComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Long>((a as PinyinEngine.CodeSel).time, ((b as PinyinEngine.CodeSel).time))
    }
}
