/*
 * Sorts map entries by PinyinEngine.logUniProb of their key, most probable first.
 */
package com.sellatro.app.ime.panel

class PinyinEngineD14NgEdgesComparator : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val it = b as Map.Entry<String?, Int?>
        // Keys must be non-null or the !! throws, and a null log probability sorts last.
        var arg0: Double? = PinyinEngine.logUniProb(it.key!!)
        val it1 = a as Map.Entry<String?, Int?>
        var arg1: Double? = PinyinEngine.logUniProb(it1.key!!)
        return compareValues<Double>(arg0, arg1)
    }
}
