/*
 * Strips trailing Chinese modal particles that follow a Han character, using two regex passes that
 * keep the preceding character through group 1.
 */
package com.sellatro.app.voice

import kotlin.text.Regex

/**
 * 语气助词过滤：把"汉字+语气助词"中位于句尾/标点前的语气助词剥掉，
 * 只去 呀/嘛/啦/咯/嘞/喽/呗/哟/哇/啊，以及汉字后的单个"哈"。
 */
object ModalParticles {
    // CJK 汉字范围；助词须紧跟其后，且后面是标点、空白、右括号/引号或结尾
    private const val HAN = "[\\u3400-\\u9FFF]"
    private const val TAIL = "(?=[。！？!?，,、；;：:…～~\\s\"'”’」』）)\\]】]|$)"
    // 连续叠用的助词(如"啊啊")一并删除
    private val strip = Regex("($HAN)[呀嘛啦咯嘞喽呗哟哇啊]+$TAIL")
    // 哈：前一字不能是"哈"，"哈哈"笑声不删；后面不是句尾/标点时(如"哈尼")也不删
    private val ha = Regex("([\\u3400-\\u9FFF&&[^哈]])哈$TAIL")

    fun strip(text: String): String {
        if (text.isEmpty()) return text
        var out = text
        out = out.replace(strip) { it.groupValues[1] }
        // For example, "好哈！" becomes "好！". "哈哈！" stays unchanged because the character before the
        // last 哈 is itself 哈.
        out = out.replace(ha) { it.groupValues[1] }
        return out
    }
}
