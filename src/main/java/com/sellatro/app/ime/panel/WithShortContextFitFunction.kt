/*
 * Wraps PinyinEngine.withShortContextFits as a predicate, binding fullSyl and seq so only the
 * candidate varies.
 */
package com.sellatro.app.ime.panel

internal class WithShortContextFitFunction(private val fullSyl: HashSet<Char>, private val seq: String) : Function1<PyCandidate, Boolean> {
   override operator fun invoke(candidate: PyCandidate): Boolean = PinyinEngine.withShortContextFits(fullSyl, seq, candidate)
   }
