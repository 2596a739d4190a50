/*
 * Chains a tie-breaker onto another comparator, ordering Pair elements it deems equal by ascending
 * first component.
 */
package com.sellatro.app.ime.panel

class FullCodeWordsThenByComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
   override fun compare(a: T, b: T): Int {
       val previousCompare = previous.compare(a, b)
       if (previousCompare != 0) return previousCompare
       // A null first component sorts before any non-null one.
       return compareValues(
           (a as Pair<*, *>).first as Comparable<Any?>?,
           (b as Pair<*, *>).first as Comparable<Any?>?,
       )
   }
   }
