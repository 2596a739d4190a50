/*
 * Sorts Pair elements by descending second component; a null second sorts last.
 */
package com.sellatro.app.ime.panel

class FullCodeWordsComparator<T> : Comparator<T> {
   override fun compare(a: T, b: T): Int = compareValues(
       (b as Pair<*, *>).second as Comparable<Any?>?,
       (a     as Pair<*, *>).second as Comparable<Any?>?,
   )
   }
