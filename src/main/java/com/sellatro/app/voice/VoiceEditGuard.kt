/*
 * Guards voice-driven rewriting of on-screen text without touching any Android API.
 * classifyInstruction screens the spoken command first. pickTarget or pickCursorParagraph picks
 * the text to rewrite. checkResult strips wrappers from the model's reply and rejects unusable
 * replies. minimalDiff or aroundCursorDiff then turns an accepted reply into delete counts plus
 * inserted text. The object keeps no mutable state, and every method works only on its arguments
 * and the shared immutable regexes.
 */
package com.sellatro.app.voice

/**
 * 语音改写的安全边界 —— 纯逻辑，无 Android 依赖，可单测。
 *
 *  - 指令分类：过短视为空触发，命中硬规则红线视为危险。
 *  - 模型回吐只剥外壳（```代码块``` / "修改后：" 标签 / 包裹引号），不替它改内容，
 *    再按长度与意图判断结果是否可用。
 *  - 提交编辑用公共前后缀机械算出，不切断代理对。
 */
object VoiceEditGuard {

    /** 指令最少字符数（更短的多半是误识别 / 空触发） */
    private const val MIN_INSTRUCTION_CHARS = 2

    /** 改写结果相对原文允许的最大长度倍数（另加 20 字余量），指令无扩写意图时生效 */
    private const val RESULT_DELTA_MAX = 3

    /** 指令命中硬规则红线 */
    const val DANGEROUS = "dangerous"
    /** 指令过短 */
    const val EMPTY = "empty"
    /** 通过 */
    const val OK = "ok"

    // 硬规则红线（误发 / 整体删除 / 撤回类）
    private val DANGER_RE = Regex("(发送|发出去|发过去|发给|全部删除|删除全部|全都删|全部删掉|全删|删光|清空|清除全部|都删了|撤回)")

    // 指令里的删减意图：有它时允许结果大幅变短
    private val DELETE_INTENT_RE = Regex("(删|去掉|去除|精简|缩短|只留|短一点|简短|简洁|删掉)")

    // 指令里的扩写意图：有它时允许结果大幅变长
    private val EXPAND_INTENT_RE = Regex("(扩|加|补|详细|长一点|展开|丰富)")

    // 模型拒改特征（去掉噪声前缀后开头匹配）
    private val REFUSAL_RE = Regex("^(抱歉|对不起|很抱歉|无法|我无法|我不能|不能执行|没有找到|未找到|原文中没有)")

    // 模型常剥不干净的输出标签
    private val LABEL_RE = Regex("^(修改后|改后|结果|修改后的文本|改好的文本|输出)[:：]\\s*")
    /**
     * Both alternatives are applied by replace: the opening fence with an optional language tag at
     * the start, and the closing fence at the end.
     */
    private val FENCE_RE = Regex("^```[a-zA-Z]*\\s*|\\s*```$")

    // 抽取原文两边的空白，写回时补上
    private val LEADING_WS_RE = Regex("^\\s*")
    /**
     * find scans from the left, so the first match is the one where a whitespace run reaches the
     * end: "ab  " yields "  ".
     */
    private val TRAILING_WS_RE = Regex("\\s*$")

    /** 校验模型结果用的成对包裹符（首字符为开，次字符为闭）。 */
    private val QUOTE_PAIRS = listOf("「」", "“”", "\"\"", "''")

    /** 指令分类：[EMPTY] / [DANGEROUS] / [OK]。 */
    fun classifyInstruction(instruction: String): String {
        // Length is counted in UTF-16 chars after trimming, so "好" gives EMPTY. The length check
        // runs before the red-line check, so a too-short instruction is never reported as
        // DANGEROUS.
        val t = instruction.trim()
        if (t.length < MIN_INSTRUCTION_CHARS) return EMPTY
        if (DANGER_RE.containsMatchIn(t)) return DANGEROUS
        return OK
    }

    /** 取 [segments] 中最长的连续末尾片段（从某段起拼到最后一段），要求它恰好是 [onScreen] 的结尾；
     *  找不到返回 ""。 */
    fun pickTarget(segments: List<String>, onScreen: String): String {
        // k rises from 0, so the longest suffix concatenation is tried first: segments ["a","bc"]
        // with onScreen "xabc" returns "abc". Empty joins are skipped, so an empty list returns
        // "".
        for (k in segments.indices) {
            val c = segments.subList(k, segments.size).joinToString("")
            if (c.isNotEmpty() && onScreen.length >= c.length && onScreen.substring(onScreen.length - c.length) == c) return c
        }
        return ""
    }

    // ── 把关模型结果：剥标签 → 边界校验 ──────────────────────────────

    /** 校验链的一次结果 */
    data class ResultCheck(val ok: Boolean, val text: String, val reason: String)

    /** 模型有时仍把结果包在引号里——只在原文不以该包裹符开头且内层不含同类符号时剥掉。 */
    private fun stripWrappingQuotes(text: String, original: String): String {
        for (pair in QUOTE_PAIRS) {
            val open = pair[0]
            val close = pair[1]
            // At most one pair is stripped, the first that matches. "「你好」" becomes "你好" unless the
            // original also starts with "「". "“a”和“b”" is kept because its inner text holds the
            // same quotes.
            if (text.length >= 2 && text.first() == open && text.last() == close && original.firstOrNull() != open &&
                !text.substring(1, text.length - 1).let { it.contains(open) || it.contains(close) }) {
                return text.substring(1, text.length - 1)
            }
        }
        return text
    }

    /**
     * \s* always matches, so the value is the leading run or empty.
     */
    private fun leadingWs(s: String) = LEADING_WS_RE.find(s)?.value ?: ""
    private fun trailingWs(s: String) = TRAILING_WS_RE.find(s)?.value ?: ""

    /**
     * 把模型返回的文本收口为可写回的修改后文本。
     *
     * @param original    原文（决定留白 + 长度边际 + 是否允许包裹引号）
     * @param instruction 指令（决定是否允许大幅删减 / 扩写）
     * @param output      模型返回的文本
     */
    fun checkResult(original: String, instruction: String, output: String): ResultCheck {
        // Comparisons use the trimmed original, and its own outer whitespace is re-added on
        // success. Fences are stripped before labels because LABEL_RE is anchored at the start.
        val base = original.trim()
        var text = output.trim()
        text = FENCE_RE.replace(text, "").trim()         // 剥 ``` 代码块
        text = LABEL_RE.replace(text, "").trim()         // 剥 "修改后：" 标签
        text = stripWrappingQuotes(text, base).trim()    // 剥模型误包的引号/书名号
        if (text.isEmpty()) return ResultCheck(false, "", "empty")
        if (text == base) return ResultCheck(false, text, "nochange")
        // A refusal only counts if the reply is under base+40 chars, so a long reply that opens
        // with "抱歉" is let through.
        if (REFUSAL_RE.containsMatchIn(text) && text.length < base.length + 40)
            return ResultCheck(false, text, "refused")
        // 结果不足原文 30% 且指令无删减意图
        if (text.length * 10 < base.length * 3 && !DELETE_INTENT_RE.containsMatchIn(instruction))
            return ResultCheck(false, text, "shrunk")
        // Base 10 allows up to 50 chars; 51 is "grown" unless the instruction shows expand intent.
        if (text.length > base.length * RESULT_DELTA_MAX + 20 && !EXPAND_INTENT_RE.containsMatchIn(instruction))
            return ResultCheck(false, text, "grown")
        return ResultCheck(true, leadingWs(original) + text + trailingWs(original), "")
    }

    // ── 编辑提交：公共前后缀差分 ──

    data class Diff(val deleteCount: Int, val insertTail: String)

    /** 机械极小差分（公共前缀）：删掉旧文本公共前缀之后的部分，再插入新文本的剩余部分。 */
    fun minimalDiff(oldText: String, newText: String): Diff {
        /**
         * Example: "ab" to "abc" gives Diff(0,"c"). Backing off one char after a high surrogate
         * keeps the insert from starting with a lone low surrogate.
         */
        val max = minOf(oldText.length, newText.length)
        var common = 0
        while (common < max && oldText[common] == newText[common]) common++
        // 别切断代理对(emoji):common 落在高代理上说明切点撕裂了半颗字符。
        if (common > 0 && oldText[common - 1].isHighSurrogate()) common--
        return Diff(oldText.length - common, newText.substring(common))
    }

    /** [pickCursorParagraph] 用的左右切片：光标前的 head 与光标后的 tail。 */
    data class CursorParagraph(val head: String, val tail: String)

    /** 光标所在段落（行）切 ≤[max] 字：tail 最多占一半，其余给 head；不切断代理对。 */
    fun pickCursorParagraph(before: String, after: String, max: Int): CursorParagraph {
        /**
         * Without a newline, lastIndexOf is -1 and all of before is used.
         */
        var head = before.substring(before.lastIndexOf('\n') + 1)
        val nl = after.indexOf('\n')
        var tail = if (nl >= 0) after.substring(0, nl) else after
        /**
         * Example: max 10, tail 8 gives headMax 5, a 12-char head keeps its last 5, and tail is
         * then cut to 5. Surrogate trimming below can leave the result shorter than max.
         */
        val headMax = max - minOf(tail.length, (max / 2))
        if (head.length > headMax) head = head.substring(head.length - headMax)
        if (head.length + tail.length > max) tail = tail.substring(0, max - head.length)
        if (head.isNotEmpty() && head[0].isLowSurrogate()) head = head.substring(1)
        if (tail.isNotEmpty() && tail[tail.length - 1].isHighSurrogate()) tail = tail.dropLast(1)
        return CursorParagraph(head, tail)
    }

    /** 据原串 head+tail 与改写结果 [edited] 用公共前后缀机械算出光标两侧的删除量与插入文本；
     *  [AroundCursorEdit.cut] 为改写结果中公共后缀的起点。 */
    data class AroundCursorEdit(val deleteBefore: Int, val deleteAfter: Int, val insert: String, val cut: Int)
    fun aroundCursorDiff(head: String, tail: String, edited: String): AroundCursorEdit {
        val full = head + tail
        var p = 0
        /**
         * The prefix stops at the cursor, so full[p] is head[p]. Example: head "ab", tail "cd",
         * edited "aXcd" gives p=1.
         */
        while (p < head.length && p < edited.length && full[p] == edited[p]) p++
        if (p > 0 && edited[p - 1].isHighSurrogate()) p--
        var s = 0
        /**
         * The bound edited.length-p keeps the suffix from overlapping the prefix. In the example
         * s=2, which gives (1,0,"X",2).
         */
        while (s < tail.length && s < edited.length - p && full[full.length - 1 - s] == edited[edited.length - 1 - s]) s++
        if (s > 0 && edited[edited.length - s].isLowSurrogate()) s--
        return AroundCursorEdit(head.length - p, tail.length - s, edited.substring(p, edited.length - s), edited.length - s)
    }
}
