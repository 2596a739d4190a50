/*
 * A read-only map that keeps its keys in a sorted array with a parallel counts array and looks
 * them up by binary search. An index permutation makes iteration follow the source map's key
 * order.
 */
package com.sellatro.app.ime.panel

// 只读 Map：key 排序存放，get 走二分查找；entries 按原 Map 的 key 顺序迭代。
internal class StringLmRow(values: Map<String, Int>) : AbstractMap<String, Int>() {
    private val keysSorted = values.keys.sorted().toTypedArray()
    private val counts = IntArray(keysSorted.size) { i -> values.getValue(keysSorted[i]) }
    /**
     * iterationOrder[p] is the sorted index of the source map's p-th key; source keys b,a give
     * sorted [a,b] and order [1,0], so entries yield b then a.
     */
    private val iterationOrder = IntArray(values.size).also { ord ->
        values.keys.forEachIndexed { p, k -> ord[p] = keysSorted.binarySearch(k) }
    }
    override val size: Int get() = keysSorted.size
    override operator fun get(key: String): Int? {
        // A negative result means the key is absent, so get returns null.
        val i = keysSorted.binarySearch(key)
        return if (i >= 0) counts[i] else null
    }
    override val entries: Set<Map.Entry<String, Int>>
        get() = object : AbstractSet<Map.Entry<String, Int>>() {
            override val size get() = keysSorted.size
            override fun iterator(): Iterator<Map.Entry<String, Int>> =
                object : Iterator<Map.Entry<String, Int>> {
                    private var p = 0
                    override fun hasNext() = p < iterationOrder.size
                    override fun next(): Map.Entry<String, Int> {
                        if (!hasNext()) throw NoSuchElementException()
                        val i = iterationOrder[p++]
                        return java.util.AbstractMap.SimpleImmutableEntry(keysSorted[i], counts[i])
                    }
                }
        }
}
