package com.sellatro.app.ime.panel

/**
 * First-stroke (首笔画) groups. Stroke 1..5 :=
 *   1 横  2 竖  3 撇  4 点  5 折
 */
object FirstStrokeCatalog {
    /** Glyphs, indexed by stroke - 1. */
    val glyphs = listOf("一", "丨", "丿", "丶", "ㄥ")
    /** Labels, indexed by stroke - 1. */
    val labels = listOf("横", "竖", "撇", "点", "折")

    /** Parse the packed "char→stroke" string ("一1丨2丿3…") into a map. */
    fun parse(packed: String): Map<Char, Int> {
        val m = HashMap<Char, Int>(7000)
        var i = 0
        // Reads two chars per pair, dropping a trailing odd char. Pairs whose stroke isn't a digit
        // 1..5 are skipped, and a repeated char keeps its last stroke.
        while (i + 1 < packed.length) {
            val s = packed[i + 1].digitToIntOrNull()
            if (s != null && s in 1..5) m[packed[i]] = s
            i += 2
        }
        return m
    }

    /** Stroke (1..5) for the first character of [word], or null if unknown. */
    fun of(word: String, table: Map<Char, Int>): Int? =
        word.firstOrNull()?.let { table[it] }
}
