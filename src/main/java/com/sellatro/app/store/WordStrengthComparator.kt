/*
 * Ranks term rows by strength computed at one fixed instant, so scores stay consistent throughout
 * a sort.
 */
package com.sellatro.app.store

import kotlin.comparisons.compareValues

// Orders rows by descending strength at [now].
internal class WordStrengthComparator(
    private val now: Long,
) : Comparator<VoiceTermStore.Row> {
    /**
     * Passing b before a reverses the natural order.
     */
    override fun compare(a: VoiceTermStore.Row, b: VoiceTermStore.Row): Int =
        compareValues(VoiceTermStore.strength(b, now), VoiceTermStore.strength(a, now))
}
