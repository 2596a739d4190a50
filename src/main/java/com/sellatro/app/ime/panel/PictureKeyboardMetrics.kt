package com.sellatro.app.ime.panel

/** Keyboard geometry for the picture keyboard. */
object PictureKeyboardMetrics {
    const val LETTER_FONT = 20f
    const val NUMERIC_FONT = 18
    const val FULL_RADIUS = 5f

    const val FOOTER_HEIGHT = 40.333332f

    // Key size, gap and per-row key/gap widths, in units of a 642-unit body height.
    data class Dual14(val key: Float, val gap: Float, val rows: List<List<Float>>)

    /**
     * Key and gap scale with body height: 642 gives 132 and 38, and 321 gives 66 and 19. Row
     * widths are unscaled, and each row sums to 1175.
     */
    fun dual14(bodyHeight: Float) = Dual14(
        key = 132 * bodyHeight / 642f,
        gap = 38 * bodyHeight / 642f,
        rows = listOf(
            listOf(223f, 15f, 223f, 15f, 223f, 15f, 223f, 15f, 223f),
            listOf(223f, 15f, 223f, 15f, 223f, 15f, 223f, 15f, 223f),
            listOf(149f, 32f, 216f, 15f, 216f, 15f, 216f, 15f, 121f, 32f, 148f),
            listOf(166f, 15f, 117f, 15f, 104f, 15f, 310f, 15f, 104f, 15f, 118f, 15f, 166f),
        ),
    )

    /**
     * Never larger than 20.
     */
    fun letterFont(h: Int): Float = minOf(LETTER_FONT, keyLabelFont(20, h).toFloat())

    fun fullSup(h: Int): Float = keySupFont(h).toFloat()
}
