package com.sellatro.app.ime.panel

// Orders DP states by descending score.
class T9SentenceDecodeComparator<T> : Comparator<T> {
   /**
    * Comparing b before a puts higher scores first; a non-T9DpState element throws
    * ClassCastException.
    */
   override fun compare(a: T, b: T): Int = compareValues(
       (b as T9DpState).score,
       (a     as T9DpState).score,
   )
   }
