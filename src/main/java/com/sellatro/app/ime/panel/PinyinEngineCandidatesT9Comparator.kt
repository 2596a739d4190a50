/*
 * Ranks strings by PinyinEngine.curatedFreq called with false, highest frequency first.
 */
package com.sellatro.app.ime.panel

class PinyinEngineCandidatesT9Comparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val it: String = b as String
        var arg0: Int = PinyinEngine.curatedFreq(it, false)
        val it1: String = a as String
        var arg1: Int = PinyinEngine.curatedFreq(it1, false)
        // Passing b's value first makes the order descending.
        return compareValues<Int>(arg0, arg1)
    }
}
