/*
 * Ranks characters by unigram count, highest first, and keeps only 5% of the count when a
 * character's mapped syllable differs from the given reading.
 */
package com.sellatro.app.ime.panel

class PinyinEngineCharsForReadingComparator(private val reading: String?) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Characters whose own syllable differs from the reading are heavily down-weighted.
        var arg0: Double
        val ch: Char = b as Char
        val integer: Int? = PinyinEngine.data.uni.get(ch.toString())
        // Characters missing from the unigram table score 0.0.
        arg0 = if (integer != null) integer.toDouble() else 0.0
        var arg02: Double = arg0
        val s: String? = PinyinEngine.data.charToSyl.get(ch)
        // A character with no syllable entry gets no penalty; e.g. an off-reading count of 200
        // becomes 10.0 and ranks below an on-reading 50.
        if (s != null && s != this.reading) {
            arg0 = arg02 * 0.05
        } else {
            arg0 = arg02
        }
        val ch1: Char = a as Char
        val integer1: Int? = PinyinEngine.data.uni.get(ch1.toString())
        arg02 = if (integer1 != null) integer1.toDouble() else 0.0
        val s1: String? = PinyinEngine.data.charToSyl.get(ch1)
        arg02 = if (s1 != null && s1 != this.reading) 0.05 * arg02 else arg02
        return compareValues(arg0, arg02)
    }
}
