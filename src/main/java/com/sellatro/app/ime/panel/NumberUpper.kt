/*
 * Turns a numeric run into Chinese uppercase money text and a digit-by-digit uppercase form.
 * numberUpperCandidates calls rmbUpper and returns nothing when rmbUpper rejects the input.
 */
package com.sellatro.app.ime.panel

private const val UPPER_DIGITS = "零壹贰叁肆伍陆柒捌玖"

private val RMB_INPUT = Regex("^(\\d{1,12})(?:\\.(\\d{0,2}))?$")

/**
 * 人民币大写（元/角/分，整数部按万/亿分节）。输入须为至多 12 位整数、至多 2 位小数的金额，
 * 非法则返空串。
 */
fun rmbUpper(num: String): String {
    val m = RMB_INPUT.matchEntire(num) ?: return ""
    val intStr = m.groupValues[1].trimStart('0').ifEmpty { "0" }
    val frac = m.groupValues[2]
    val jiao = if (frac.isNotEmpty()) frac[0] - '0' else 0
    val fen = if (frac.length > 1) frac[1] - '0' else 0
    val smallU = arrayOf("", "拾", "佰", "仟")
    val bigU = arrayOf("", "万", "亿")
    val sb = StringBuilder()
    if (intStr != "0") {
        // Splits the digits into 4-digit groups from the right, with the most significant group
        // first: "1234567" becomes ["123", "4567"]. With at most 12 digits there are at most three
        // groups, which matches the three entries of bigU.
        val groups = intStr.reversed().chunked(4).map { it.reversed() }.reversed()
        // Zeros set pendingZero only after something has been written. One 零 is then emitted
        // before the next nonzero digit, so leading and trailing zeros produce nothing. Example:
        // "10005" gives 壹万零伍元整.
        var pendingZero = false
        fun zeroGap() {
            if (sb.isNotEmpty()) pendingZero = true
        }
        groups.forEachIndexed { i, raw ->
            val g = raw.padStart(4, '0')
            if (g == "0000") {
                zeroGap()
                return@forEachIndexed
            }
            for (k in 0..3) {
                val d = g[k] - '0'
                if (d == 0) zeroGap()
                else {
                    if (pendingZero) {
                        sb.append('零')
                        pendingZero = false
                    }
                    sb.append(UPPER_DIGITS[d]).append(smallU[3 - k])
                }
            }
            // 万/亿 单位跟随其所在的 4 位组
            sb.append(bigU[groups.size - 1 - i])
        }
        sb.append('元')
    }
    // An all-zero amount such as "0" or "0.00" leaves sb empty and becomes 零元整.
    if (jiao == 0 && fen == 0) return (sb.toString().ifEmpty { "零元" }) + "整"
    if (jiao > 0) sb.append(UPPER_DIGITS[jiao]).append('角')
    else if (sb.isNotEmpty()) sb.append('零')  // x元零y分
    if (fen > 0) sb.append(UPPER_DIGITS[fen]).append('分')
    return sb.toString()
}

/** 数字段的大写候选：人民币大写；长度 ≥2 时再加逐位大写（. 渲染为 点）。 */
fun numberUpperCandidates(run: String): List<PyCandidate> {
    val rmb = rmbUpper(run)
    if (rmb.isEmpty()) return emptyList()
    val out = mutableListOf(PyCandidate(rmb, 0, numUpper = true))
    if (run.length >= 2) {
        // "3.5" becomes 叁点伍.
        val digits = run.map { if (it == '.') '点' else UPPER_DIGITS[it - '0'] }.joinToString("")
        out.add(PyCandidate(digits, 0, numUpper = true))
    }
    return out
}
