/*
 * Orders strings by descending PinyinEngine unigram count, treating unlisted strings as zero.
 */
package com.sellatro.app.ime.panel

class ReachableCharsComparator<T> : Comparator<T> {
   override fun compare(a: T, b: T): Int = compareValues(
       (PinyinEngine.data.uni[b as String] ?: 0),
       PinyinEngine.data.uni[a as String] ?: 0,
   )
   }
