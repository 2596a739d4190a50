/*
 * Lists the selectable keyboard palettes, each with a stored key and a label.
 */
package com.sellatro.app.ime

/** Keyboard-chrome palette. */
enum class KeyboardThemeOption(
    val key: String,
    val label: String,
) {
    SYSTEM("system", "跟随系统"),
    CHIMO("chimo", "赤墨"),
    INK("ink", "墨黑"),
    INDIGO("indigo", "靛蓝");

    companion object {
        /**
         * Unknown or empty keys resolve to SYSTEM.
         */
        fun of(key: String): KeyboardThemeOption =
            entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
