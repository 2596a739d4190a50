/*
 * Returns null for every index, but reads items[index] first, so an out-of-range index still
 * throws.
 */
package com.sellatro.app.ime.panel

/** itemsIndexed 的默认 contentType：读取对应元素后返回 null。 */
internal class IndexedNullKey(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
