/*
 * Orders CodeMruRow records by time, the largest time first.
 */
package com.sellatro.app.ime.panel

import com.sellatro.app.store.CodeMruRow

class PinyinEngineExportCodeMruComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues<Long>((b as CodeMruRow).time, (a as CodeMruRow).time)
    }
}
