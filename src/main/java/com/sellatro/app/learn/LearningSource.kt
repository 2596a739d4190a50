/*
 * Maps each learning source to a wire token and a display label. fromWire and toWire convert sets
 * to and from a comma-separated string.
 */
package com.sellatro.app.learn

/**
 * 学习来源徽章——标明学习词典的每条记录来自哪一种来源，
 * 让用户一眼看出学了什么、为什么学的。
 */
enum class LearningSource(val wire: String, val label: String) {
    DICTIONARY("dictionary", "词典"),
    PHRASE("phrase", "常用语"),
    VOICE("voice", "说过的话"),
    CLIPBOARD("clipboard", "粘贴用过的"),
    KEYBOARD("keyboard", "选词习惯");

    companion object {
        /** 「全部来源」默认态 */
        val ALL: Set<LearningSource> = entries.toSet()

        fun ofWire(value: String): LearningSource? = entries.find { it.wire == value }

        /** 逗号分隔的线格式；null → 全部来源，空白 → 无来源 */
        fun fromWire(wire: String?): Set<LearningSource> {
            if (wire == null) return ALL
            if (wire.isBlank()) return emptySet()
            // Tokens are trimmed and unknown ones dropped, so "voice, x,voice" yields {VOICE}.
            return wire.split(",").mapNotNull { ofWire(it.trim()) }.toSet()
        }

        fun toWire(sources: Set<LearningSource>): String =
            entries.filter { it in sources }.joinToString(",") { it.wire }
    }
}
