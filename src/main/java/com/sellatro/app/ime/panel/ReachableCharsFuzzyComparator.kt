/*
 * Each candidate's weight is its unigram count, or zero when absent, multiplied by
 * T9_FUZZY_CHAR_SCALE if its text is in fuzzyRest.
 */
package com.sellatro.app.ime.panel

// Orders candidates by descending unigram frequency, scaling down fuzzy-only matches.
class ReachableCharsFuzzyComparator<T>(
   private val fuzzyRest: HashSet<String>) : Comparator<T> {
   override fun compare(a: T, b: T): Int {
       val it = b as PyCandidate
       val c = if (fuzzyRest.contains(it.text))
           (PinyinEngine.data.uni[it.text] ?: 0).toDouble() * PinyinEngine.T9_FUZZY_CHAR_SCALE
       else
           (PinyinEngine.data.uni[it.text] ?: 0).toDouble()
       val it2 = a as PyCandidate
       // Passing b's weight c first and a's second reverses the natural order, so heavier
       // candidates come first.
       return compareValues(
           c,
           if (fuzzyRest.contains(it2.text)) (PinyinEngine.data.uni[it2.text] ?: 0).toDouble() * PinyinEngine.T9_FUZZY_CHAR_SCALE else (PinyinEngine.data.uni[it2.text] ?: 0).toDouble(),
       )
   }
   }
