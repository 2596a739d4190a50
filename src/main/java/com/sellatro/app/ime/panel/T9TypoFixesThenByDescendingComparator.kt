/*
 * Tie-breaker for another T9Fix comparator: entries it calls equal are ordered by descending freq.
 */
package com.sellatro.app.ime.panel

class T9TypoFixesThenByDescendingComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
   override fun compare(a: T, b: T): Int {
       val previousCompare = previous.compare(a, b)
       if (previousCompare != 0) return previousCompare
       // Putting b before a reverses the order.
       return compareValues(
           (b as PinyinEngine.T9Fix).freq,
           (a   as PinyinEngine.T9Fix).freq,
       )
   }
   }
