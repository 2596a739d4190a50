/*
 * Masks structured personal data by running each regex rule in list order and replacing every
 * match with a bracketed label. Each rule sees the text already rewritten by the rules before it.
 */
package com.sellatro.app.store

/**
 * 用确定性正则掩掉结构化 PII（邮箱/身份证/银行卡/手机号/地址门牌）。纯函数。
 */
object Deidentify {

    /**
     * Order matters: the 18-digit ID rule runs before the 16–19 digit card rule, so an ID number
     * becomes [身份证] and not [银行卡].
     */
    private val rules: List<Pair<Regex, String>> = listOf(
        // 邮箱
        Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}") to "[邮箱]",
        // 中国大陆身份证（18 位，含校验位 X）
        Regex("[1-9]\\d{5}(?:19|20)\\d{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]") to "[身份证]",
        // 银行卡号（16–19 位连续数字）
        Regex("\\d{16,19}") to "[银行卡]",
        // 中国大陆手机号
        Regex("1[3-9]\\d{9}") to "[手机号]",
        // 地址门牌（xx路/街/大道/巷 N号 [N栋/幢/单元/室/楼]）
        Regex("[\\u4e00-\\u9fa5]{2,8}(?:路|街|大道|巷)\\d{1,4}号(?:[\\u4e00-\\u9fa5]?\\d{1,4}(?:栋|幢|单元|室|楼))*") to "[地址]",
    )

    fun apply(text: String): String {
        if (text.isEmpty()) return text
        var out = text
        for ((re, rep) in rules) out = re.replace(out, rep)
        return out
    }
}
