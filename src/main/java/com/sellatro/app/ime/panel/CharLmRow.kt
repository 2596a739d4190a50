package com.sellatro.app.ime.panel

import kotlin.collections.AbstractMap
import kotlin.collections.AbstractSet

/**
 * A read-only [Map] from single-character keys to Int scores, stored in one
 * packed LongArray instead of boxed entries.
 *
 * Each element is `(sortedKey << 48) | (orderedKey << 32) | value`, where
 * `sortedKey` is the key's first char in ascending order (used by the binary
 * search in [get]) and `orderedKey` is the key's first char in the source
 * map's iteration order (used to keep that order when iterating [entries]).
 */
internal class CharLmRow(values: Map<String, Int>) : AbstractMap<String, Int>() {
    /**
     * Every key must be one char, otherwise construction throws.
     */
    val packed: LongArray = run {
        val sortedContexts = values.keys.map { it[0] }.sorted()
        val order = values.keys.iterator()
        // Slot i pairs the i-th sorted key with the i-th source key, and its value belongs to the
        // sorted key. {"b":2,"a":1} packs a|b|1 and b|a|2, then iterates b→2, a→1.
        LongArray(sortedContexts.size) { i ->
            val ctxChar = sortedContexts[i]
            val nxtChar = order.next()[0]
            (ctxChar.code.toLong() shl 48) or
                (nxtChar.code.toLong() shl 32) or
                (values.getValue(ctxChar.toString()).toLong() and 0xFFFFFFFFL)
        }
    }

    override val size: Int get() = packed.size

    override operator fun get(key: String): Int? {
        if (key.length != 1) return null
        // binary search on the sorted key stored in the top 16 bits
        var lo = 0; var hi = packed.lastIndex
        val target = key[0].code
        // An empty row has hi = -1, so the loop is skipped and null returned.
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midHi = (packed[mid] ushr 48).toInt()
            // toInt() keeps the low 32 bits, restoring negative values the mask stored.
            when {
                midHi < target -> lo = mid + 1
                midHi > target -> hi = mid - 1
                else -> return packed[mid].toInt()
            }
        }
        return null
    }

    override val entries: Set<Map.Entry<String, Int>> get() = object : AbstractSet<Map.Entry<String, Int>>() {
        override val size: Int get() = packed.size
        override fun iterator(): Iterator<Map.Entry<String, Int>> = object : Iterator<Map.Entry<String, Int>> {
            private var index = 0

            override fun hasNext(): Boolean = index < packed.size

            override fun next(): Map.Entry<String, Int> {
                if (!hasNext()) throw NoSuchElementException()
                val key = ((packed[index++] ushr 32) and 0xFFFFL).toInt().toChar().toString()
                // The value comes from a binary search on the ordered key, not from this slot.
                return java.util.AbstractMap.SimpleImmutableEntry(key, this@CharLmRow.getValue(key))
            }
        }
    }
}
