/*
 * Orders T9Fix entries by ascending cost, cheapest fix first.
 */
package com.sellatro.app.ime.panel

class T9FixCostComparator<T> : Comparator<T> {
   override fun compare(a: T, b: T): Int = compareValues(
       (a as PinyinEngine.T9Fix).cost,
       (b as PinyinEngine.T9Fix).cost,
   )
   }
