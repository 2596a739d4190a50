package com.sellatro.app.ime.panel

/** itemsIndexed 的 key：把下标和对应元素交给 index + item 双参的 key 函数。 */
internal class IndexedKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index outside items throws; the returned key must be non-null.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
