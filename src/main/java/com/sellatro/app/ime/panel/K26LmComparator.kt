package com.sellatro.app.ime.panel

// Orders indices by descending penalized LM score: l[i] - pen * i.
class K26LmComparator<T>(private val l: DoubleArray, private val pen: Double) : Comparator<T> {
   override fun compare(a: T, b: T): Int {
       // Later indices pay more: l=[1.0,1.2] with pen=0.5 scores 1.0 and 0.7, so index 0 sorts
       // first.
       val it = (b as Number).toInt()
       return compareValues(
           l[it] - pen * it,
           l[   (a as Number).toInt()] - pen * (a as Number).toInt(),
       )
   }
   }
