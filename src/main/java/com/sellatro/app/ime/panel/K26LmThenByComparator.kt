/*
 * Breaks ties left by another comparator by the ascending integer value of Number elements, e.g. 2
 * before 5.
 */
package com.sellatro.app.ime.panel

class K26LmThenByComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
   override fun compare(a: T, b: T): Int {
       val previousCompare = previous.compare(a, b)
       if (previousCompare != 0) return previousCompare
       return compareValues(
           (a as Number).toInt(),
           (b   as Number).toInt(),
       )
   }
   }
