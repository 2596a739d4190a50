/*
 * Ranks strings by PinyinEngine.curatedFreq called with one argument, most frequent first.
 */
package com.sellatro.app.ime.panel

class PinyinEngineT9DpWordsComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val it = b as String
        var arg0: Int = PinyinEngine.curatedFreq(it)
        val it1 = a as String
        var arg1: Int = PinyinEngine.curatedFreq(it1)
        // Passing b's value first makes the order descending.
        return compareValues<Int>(arg0, arg1)
    }
}
