package com.sellatro.app.store

/**
 * PolishStyle
 *
 * Local polish style preference. Each style has a persisted [key] and a display [label].
 */
enum class PolishStyle(val key: String, val label: String) {
    /** 日常 — the default. */
    DAILY("daily", "日常"),

    /** 商务 */
    WORK("work", "商务"),

    /** 精简 */
    BRIEF("brief", "精简"),

    /** 小红书 */
    RED("red", "小红书"),

    /** 原文 */
    RAW("raw", "原文"),
    ;

    companion object {
        /** The styles the cycle toggles between. [cloudName]/[ofCloud] serialize ONLY these two. */
        val CYCLE = listOf(WORK, DAILY)

        /**
         * Unknown or empty keys resolve to DAILY.
         */
        fun of(key: String): PolishStyle =
            entries.firstOrNull { it.key == key } ?: DAILY

        /** Next style in the cycle. */
        fun next(cur: PolishStyle): PolishStyle {
            // indexOf gives −1 for a non-cycle style, and (−1+1) mod 2 = 0 picks WORK; otherwise
            // WORK→DAILY→WORK.
            val i = CYCLE.indexOf(cur)
            // A style not in the cycle starts from the first entry; any other wraps normally.
            return CYCLE[(i + 1).mod(CYCLE.size)]
        }

        /**
         * Cloud-side name of [style]: [WORK] -> 商务正式, [DAILY] -> 日常. Non-cycle styles
         * map to `null`.
         */
        fun cloudName(style: PolishStyle): String? = when (style) {
            // ofCloud maps these strings back; renaming one breaks the round trip.
            WORK -> "商务正式"
            DAILY -> "日常"
            else -> null
        }

        /** Inverse of [cloudName]; also accepts 商务 for [WORK]. Unknown names map to `null`. */
        fun ofCloud(name: String): PolishStyle? = when (name.trim()) {
            "商务", "商务正式" -> WORK
            "日常" -> DAILY
            else -> null
        }

        /** Whether [style] wants the verbal-modal strip. ONLY [DAILY] keeps modals. */
        fun stripModalFor(style: PolishStyle): Boolean = style != DAILY
    }
}
