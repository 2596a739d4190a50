/*
 * Suggests the next line of a poem when the text before the cursor ends with a non-final line from
 * a fixed local list. poemHint scans the poems in order and returns the first match as a Hint.
 */
package com.sellatro.app.ime.panel

/**
 * 智能联想胶囊 —— 唐诗宋词续写。
 *
 * 光标前文本以某诗的非末句结尾(如"床前明月光，"或"床前明月光")时,提示下一句"疑是地上霜。";
 * 未带句末标点时,插入内容会先补上该标点。固定诗文,纯本地。
 */
object SmartCapsuleHint {

    /**
     * text is the next line shown to the user; insert is what gets written, with the missing
     * punctuation prepended if needed; trigger is the matched suffix.
     */
    data class Hint(val text: String, val insert: String, val trigger: String)

    /** 精选常见诗句;续句 = 下一条。 */
    private val POEMS: List<List<String>> = listOf(
        listOf("床前明月光，", "疑是地上霜。", "举头望明月，", "低头思故乡。"),
        listOf("春眠不觉晓，", "处处闻啼鸟。", "夜来风雨声，", "花落知多少。"),
        listOf("白日依山尽，", "黄河入海流。", "欲穷千里目，", "更上一层楼。"),
        listOf("锄禾日当午，", "汗滴禾下土。", "谁知盘中餐，", "粒粒皆辛苦。"),
        listOf("鹅鹅鹅，", "曲项向天歌。", "白毛浮绿水，", "红掌拨清波。"),
        listOf("两个黄鹂鸣翠柳，", "一行白鹭上青天。", "窗含西岭千秋雪，", "门泊东吴万里船。"),
        listOf("独在异乡为异客，", "每逢佳节倍思亲。", "遥知兄弟登高处，", "遍插茱萸少一人。"),
        listOf("慈母手中线，", "游子身上衣。", "临行密密缝，", "意恐迟迟归。"),
        listOf("日照香炉生紫烟，", "遥看瀑布挂前川。", "飞流直下三千尺，", "疑是银河落九天。"),
        listOf("国破山河在，", "城春草木深。", "感时花溅泪，", "恨别鸟惊心。"),
        listOf("海内存知己，", "天涯若比邻。", "无为在歧路，", "儿女共沾巾。"),
        listOf("明月几时有？", "把酒问青天。", "不知天上宫阙，", "今夕是何年。"),
    )

    /** 光标前若以某诗的非末句(带或不带句末标点)结尾,返回下一句的提示;否则 null。 */
    fun poemHint(before: String): Hint? {
        /**
         * Trailing whitespace is trimmed so it does not block a match.
         */
        val b = before.trimEnd()
        if (b.isEmpty()) return null
        for (poem in POEMS) {
            // The last line is skipped because it has no next line.
            for (i in 0 until poem.size - 1) {
                val line = poem[i]; val bare = line.dropLast(1)
                if (b.endsWith(line) || b.endsWith(bare)) {
                    // True only when the punctuation is missing. For example, "床前明月光" gives insert
                    // "，疑是地上霜。" and trigger "床前明月光".
                    val needsMark = b.endsWith(bare)
                    val next = poem[i + 1]
                    return Hint(next, (if (needsMark) line.takeLast(1) else "") + next, if (needsMark) bare else line)
                }
            }
        }
        return null
    }
}
