/*
 * Orders triples by PinyinEngine.freqOf of their first element, highest frequency first.
 */
package com.sellatro.app.ime.panel

class PinyinEngineDual14ExactCompareByDescending : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // A null triple throws at the !! on the next line.
        val it: Triple<String, Int, Int>? = b as Triple<String, Int, Int>?
        var arg0: Int = PinyinEngine.freqOf(it!!.first)
        val it1: Triple<String, Int, Int>? = a as Triple<String, Int, Int>?
        var arg1: Int = PinyinEngine.freqOf(it1!!.first)
        return compareValues<Int>(arg0, arg1)
    }
}
