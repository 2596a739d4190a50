/*
 * Rewrites the third-person pronouns 他, 她 and 它 in dictated text according to spoken descriptions
 * of the character's shape or gender. clean splits the text into clause pieces and detects clauses
 * that are whole-clause or clause-ending instructions. A following correction can override an
 * instruction's target. finish then rebuilds the text: pronouns in the instruction's scope are
 * rewritten to one target, and inline descriptions such as 女字旁的他 are collapsed in unguarded
 * pieces. The guarded and deleted flags on each Piece carry decisions between these passes, and
 * each change is reported as a Hint.
 */
package com.sellatro.app.voice

/**
 * 按字形描述纠正第三人称代词（他/她/它）。两类：
 * - 行内：「女字旁的他」「宝盖头的它」「动物的他」→ 按描述定形
 * - 指令分句：整句指令「上面的他都改成女字旁的」或句尾指令「……前面的他改成单人旁」，
 *   指令作用范围内的代词统一改成目标字
 *
 * 保护：固定词表（其他、吉他、维他命…，见 `PROTECTED_WORDS`）+ 分句。
 */
object GlyphPronoun {
    /** 一处替换：原文片段、目标字、来源（glyph_hint / glyph_rule）。 */
    data class Hint(val from: String, val to: String, val source: String)

    /**
     * changed is true only when text differs from the input; glyph_rule hints are added before any
     * glyph_hint hints.
     */
    data class Result(val text: String, val changed: Boolean, val hints: List<Hint>)

    fun clean(rawText: String): Result {
        val hints = mutableListOf<Hint>()
        // 分句：每段文字连同其后的标点/空白为一段，开头的标点/空白自成一段，拼回即原文。
        val pieces = CLAUSE_RE.findAll(rawText).map { Piece(it.value) }.toList()
        /**
         * Only an empty input yields no pieces, because the two CLAUSE_RE alternatives together
         * cover every character.
         */
        if (pieces.isEmpty()) return Result(rawText, false, hints)

        // 识别指令分句；像指令却不够确定的分句标为保护，不做行内替换。
        val instructions = mutableListOf<Instruction>()
        pieces.forEachIndexed { index, piece ->
            val core = piece.text.trimClause()
            if (core.isEmpty()) return@forEachIndexed
            // 先试整句指令，不匹配再看句尾指令。
            FULL_RE.matchEntire(core)?.let { m ->
                if (m.confident()) instructions += Instruction(index, targetOf(m.descriptorOf(5)), SCOPE_FORWARD_RE.matches(m.gr(1)), "", core)
                else piece.guarded = true
                return@forEachIndexed
            }
            TAIL_RE.find(core)?.let { m ->
                if (!m.confident()) {
                    piece.guarded = true
                    return@forEachIndexed
                }
                // 句尾指令只剥掉指令本身，分句其余部分保留。
                val start = piece.text.indexOf(core)
                // Example: core 他很好前面的他改成女字旁 in piece 他很好前面的他改成女字旁。 matches from index 3, so keep
                // is 他很好。 and finish later turns it into 她很好。.
                val keep = piece.text.substring(0, start) + core.substring(0, m.range.first) + piece.text.substring(start + core.length)
                instructions += Instruction(index, targetOf(m.descriptorOf(5)), SCOPE_FORWARD_RE.matches(m.gr(1)), keep, m.value)
                return@forEachIndexed
            }
            // 改向动词紧接字形描述却没匹配上指令的分句，标为保护。
            if (NEAR_MISS_RE.containsMatchIn(core)) piece.guarded = true
        }

        /**
         * With no instruction, only inline descriptions in unguarded pieces are replaced.
         */
        if (instructions.isEmpty()) return finish(rawText, pieces, hints, "", 0)

        // 吸收指令后的改口和指令前的孤立纠正标记。
        for (ins in instructions) {
            absorbFollowup(pieces, ins)
            absorbLeadingMarker(pieces, ins)
        }

        // 目标冲突或作用范围内没有正文时不改代词：恢复被删分句，指令分句标为保护。
        val target = instructions[0].target
        /**
         * applyFrom is the smallest start over all instructions: 0 for non-forward scopes,
         * otherwise the piece after the instruction.
         */
        var applyFrom = pieces.size
        var conflict = false
        for (ins in instructions) {
            if (ins.target != target) conflict = true
            val from = if (ins.forwardOnly) ins.index + 1 else 0
            if (from < applyFrom) applyFrom = from
        }
        /**
         * Counts the remaining body text in scope, using keep instead of the instruction piece's
         * own text.
         */
        var bodyLength = 0
        for (i in applyFrom until pieces.size) {
            val own = instructions.firstOrNull { it.index == i }
            bodyLength += when {
                own != null -> own.keep.trimClause().length
                !pieces[i].deleted -> pieces[i].text.trimClause().length
                else -> 0
            }
        }
        if (conflict || bodyLength == 0) {
            // The instruction pieces still hold their original text here, because their text is
            // replaced only below, so restoring the deleted flags returns the input unchanged
            // apart from inline hints.
            pieces.forEach { it.deleted = false }
            for (ins in instructions) pieces[ins.index].guarded = true
            return finish(rawText, pieces, hints, "", 0)
        }

        for (ins in instructions) {
            pieces[ins.index].text = ins.keep
            hints += Hint(ins.from, ins.target, "glyph_rule")
        }
        return finish(rawText, pieces, hints, target, applyFrom)
    }

    // ── 行内字形描述 ──

    // 「动物的他」后接「们」或前有「作为/身为/成为/是」时不替换（见 applyInline）。
    private val INLINE_RE = Regex("""(?:女[字子]?[旁边]|单人[旁边]|单立人|人字[旁边]|宝盖头)的?[他她它]|动物的[他她它]""")
    private val INLINE_ANIMAL_PREFIX_RE = Regex("""(?:作为|身为|成为|是)$""")

    /**
     * 女字旁 or 女的 gives 她; 单人旁, 单立人, 人字旁 or 男的 gives 他; 宝盖头, 动物的 and 东西的 give 它.
     */
    private fun targetOf(descriptor: String): String = when {
        descriptor.firstOrNull() == '女' -> "她"
        descriptor.firstOrNull() in listOf('单', '人', '男') -> "他"
        else -> "它"
    }

    private fun MatchResult.gr(i: Int): String = groupValues.getOrNull(i) ?: ""

    /** 有范围词、指示词、「都/统一」类词，或用了强改向动词，才算确定的指令。 */
    private fun MatchResult.confident() = gr(1).isNotEmpty() || gr(2).isNotEmpty() || gr(3).isNotEmpty() || STRONG_VERB_RE.matches(gr(4))

    /**
     * Uses the glyph group, or the gender group right after it when the glyph group is empty; a
     * missing group reads as "".
     */
    private fun MatchResult.descriptorOf(glyphIndex: Int): String = gr(glyphIndex).ifEmpty { gr(glyphIndex + 1) }

    private fun applyInline(text: String, hints: MutableList<Hint>): String {
        val sb = StringBuilder()
        var last = 0
        for (m in INLINE_RE.findAll(text)) {
            // Example: 动物的他们 and 是动物的他 are left unchanged, but 女字旁的他 becomes 她.
            var skip = m.value.first() == '动' &&
                (m.range.last + 1 < text.length && text[m.range.last + 1] == '们' || INLINE_ANIMAL_PREFIX_RE.containsMatchIn(text.substring(0, m.range.first)))
            if (skip) continue
            val target = targetOf(m.value)
            sb.append(text, last, m.range.first).append(target)
            last = m.range.last + 1
            hints += Hint(m.value, target, "glyph_hint")
        }
        sb.append(text, last, text.length)
        return sb.toString()
    }

    // ── 分句 ──

    private val CLAUSE_RE = Regex("[^，,。.!！?？；;、:：\n\\s]+[，,。.!！?？；;、:：\n\\s]*|[，,。.!！?？；;、:：\n\\s]+")
    private val CLAUSE_TRIM_RE = Regex("^[\\s，,。.!！?？；;、:：]+|[\\s，,。.!！?？；;、:：]+$")
    private val TRAILING_WS_RE = Regex("\\s+$")

    /**
     * guarded blocks only the inline pass; deleted drops the piece from the output.
     */
    private class Piece(var text: String, var guarded: Boolean = false, var deleted: Boolean = false)

    /**
     * target and from can change when absorbFollowup takes in a correction; keep replaces the
     * instruction piece's text.
     */
    private class Instruction(val index: Int, var target: String, val forwardOnly: Boolean, val keep: String, var from: String)

    /** 去掉首尾的标点和空白。 */
    private fun String.trimClause() = replace(CLAUSE_TRIM_RE, "")

    // 含「他/她/它」的固定词，整词位置不做代词替换。
    private val PROTECTED_WORDS = listOf(
        "其他", "其它", "吉他", "维他命", "利他", "排他", "他们", "她们", "它们",
        "他乡", "他律", "他者", "他杀", "他法", "他意", "言他", "无他",
        "他山之石", "他妈的",
    )

    /**
     * Marks every character covered by a protected word; overlapping words from different list
     * entries are all marked.
     */
    private fun protectedPositions(text: String): BooleanArray {
        val marks = BooleanArray(text.length)
        for (word in PROTECTED_WORDS) {
            var at = text.indexOf(word)
            while (at >= 0) {
                for (k in word.indices) marks[at + k] = true
                at = text.indexOf(word, at + word.length)
            }
        }
        return marks
    }

    private fun replacePronouns(text: String, target: String): String {
        val marks = protectedPositions(text)
        return buildString {
            for (i in text.indices) {
                val ch = text[i]
                // 它 is replaced only by itself, so it never changes. Example with target 她: 其他人说他好
                // becomes 其他人说她好.
                val isPronoun = ch == '他' || ch == '她' || (ch == '它' && target == "它")
                append(if (isPronoun && !marks[i]) target else ch.toString())
            }
        }
    }

    // 指令后第一个非标记分句若是改口（「不对，是女字旁的」），以它为准，并删除它和中间的纠正标记分句。
    private fun absorbFollowup(pieces: List<Piece>, ins: Instruction) {
        val markers = mutableListOf<Int>()
        // Example: for 上面的他都改成女字旁的，不对，单人旁, piece 不对 is recorded as a marker, and 单人旁 matches
        // FOLLOWUP_RE, so the target becomes 他 and both pieces are deleted. A non-matching piece
        // stops the scan and leaves the markers in place.
        for (j in ins.index + 1 until pieces.size) {
            val mark = pieces[j].text.trimClause()
            if (mark.isEmpty()) continue
            if (MARKER_ONLY_RE.matches(mark)) {
                markers += j
                continue
            }
            FOLLOWUP_RE.matchEntire(mark)?.let {
                ins.target = targetOf(it.descriptorOf(1))
                ins.from += "/${mark}"
                pieces[j].deleted = true
                for (k in markers) pieces[k].deleted = true
            }
            return
        }
    }

    // 指令前最近的非空分句若只是纠正标记，一并删除。
    private fun absorbLeadingMarker(pieces: List<Piece>, ins: Instruction) {
        // Only the nearest non-empty piece is checked. A deletion here is undone by the conflict
        // path in clean.
        for (j in ins.index - 1 downTo 0) {
            val mark = pieces[j].text.trimClause()
            if (mark.isEmpty()) continue
            if (MARKER_ONLY_RE.matches(mark)) pieces[j].deleted = true
            return
        }
    }

    private fun finish(rawText: String, pieces: List<Piece>, hints: MutableList<Hint>, target: String, applyFrom: Int): Result {
        val sb = StringBuilder()
        for (i in pieces.indices) {
            if (pieces[i].deleted) continue
            var piece = pieces[i].text
            // The pronoun rewrite runs before the inline pass on the same piece.
            if (target.isNotEmpty() && i >= applyFrom) piece = replacePronouns(piece, target)
            if (!pieces[i].guarded) piece = applyInline(piece, hints)
            sb.append(piece)
        }
        // 输出有改动且原文不以空白结尾时，去掉结尾空白。
        var out = sb.toString()
        // Example: 他好 上面的他改成女字旁 leaves 她好 with a trailing space once the instruction piece is
        // dropped, and this step trims it to 她好.
        if (out != rawText && !TRAILING_WS_RE.containsMatchIn(rawText)) out = out.replace(TRAILING_WS_RE, "")
        return Result(out, changed = out != rawText, hints)
    }

    // 整句指令：[请][把][范围][那个…]他[都][要] + 改向动词 + 字形/性别描述 [语气词]。
    private val FULL_RE = Regex("""^(?:请|麻烦)?(?:把|将)?(这里|这些|上面|上边|前面|前边|刚才|刚刚|这段|上述|以上|里面|全文|整段|全部|所有|下面|下边|后面|后边|接下来)?(?:面|边)?(?:说的|讲的|提到的|写的|的)?(?:所有|全部)?(那个|这个|那些|这些)?的?[他她它](?:字)?(都|全部|全都|统一|一律|全)?(?:都|统一|一律)?(?:其实|应该|要|得|需要|都要|请)?(用|改成|改为|换成|换为|写成|应该是|应该用|要用|得用|改用|是|换|改)(?:一下|的是|的)?(?:(女[字子]?[旁边]|单人[旁边]|单立人|人字[旁边]|宝盖头)的?(?:那个|这个)?[他她它]?|(女的|女性的|女生的|女人的|男的|男性的|男生的|男人的|动物的|东西的)(?:那个|这个)?[他她它])(?:字)?(?:吧|啊|哈|哦|呀|呢|嘛|喔|咯|啦)?$""")
    /**
     * Unlike FULL_RE, this pattern needs a scope word and a glyph description, not a gender word.
     * It is not anchored at the start, so find takes the leftmost match that runs to the end of
     * the clause.
     */
    private val TAIL_RE = Regex("""(?:请|麻烦)?(?:把|将)?(这里|这些|上面|上边|前面|前边|刚才|刚刚|这段|上述|以上|里面|全文|整段|全部|所有|下面|下边|后面|后边|接下来)(?:面|边)?(?:说的|讲的|提到的|写的|的)?(?:所有|全部)?(那个|这个|那些|这些)?的?[他她它](?:字)?(都|全部|全都|统一|一律|全)?(?:都|统一|一律)?(?:其实|应该|要|得|需要|都要|请)?(用|改成|改为|换成|换为|写成|应该用|要用|得用|改用|换|改)(?:一下|的是|的)?(女[字子]?[旁边]|单人[旁边]|单立人|人字[旁边]|宝盖头)的?(?:那个|这个)?[他她它]?(?:字)?(?:吧|啊|哈|哦|呀|呢|嘛|喔|咯|啦)?$""")

    // 强改向动词（不含「用」「是」「应该是」）。
    private val STRONG_VERB_RE = Regex("^(?:改成|改为|换成|换为|写成|改用|要用|得用|应该用|换|改)$")
    // 改向动词紧接字形描述：像指令但未匹配上。
    private val NEAR_MISS_RE = Regex("""(?:用|改成|改为|换成|换为|写成|是|应该是|应该用|要用|得用|改用|换|改)(?:一下|的是|的)?(?:女[字子]?[旁边]|单人[旁边]|单立人|人字[旁边]|宝盖头|动物的)""")
    private val FOLLOWUP_RE = Regex("""^(?:哦|啊)?(?:不对|错了|说错了|应该说|应该是|不是)?[，,]?(?:是|应该是|改成|换成|用|改用)?(?:(女[字子]?[旁边]|单人[旁边]|单立人|人字[旁边]|宝盖头)的?(?:那个|这个)?[他她它]?|(女的|女性的|女生的|女人的|男的|男性的|男生的|男人的|动物的|东西的)(?:那个|这个)?[他她它])(?:字)?(?:吧|啊|哈|哦|呀|呢|嘛|喔|咯|啦)?$""")
    // 单独的纠正标记分句（「不对」「错了」等）。
    private val MARKER_ONLY_RE = Regex("^(?:哦|啊)?(?:不对|错了|说错了|应该说|等一下|重新说|重说|不是)$")
    // 组成上面各正则的片段。
    private const val SCOPE = """(这里|这些|上面|上边|前面|前边|刚才|刚刚|这段|上述|以上|里面|全文|整段|全部|所有|下面|下边|后面|后边|接下来)"""
    private const val PARTICLE = """(?:吧|啊|哈|哦|呀|呢|嘛|喔|咯|啦)?"""
    private const val HEAD = """(?:面|边)?(?:说的|讲的|提到的|写的|的)?(?:所有|全部)?(那个|这个|那些|这些)?的?[他她它](?:字)?(都|全部|全都|统一|一律|全)?(?:都|统一|一律)?(?:其实|应该|要|得|需要|都要|请)?"""
    private const val VERB_STRONG = """(用|改成|改为|换成|换为|写成|应该用|要用|得用|改用|换|改)(?:一下|的是|的)?"""
    private const val GLYPH_DESC = """女[字子]?[旁边]|单人[旁边]|单立人|人字[旁边]|宝盖头"""
    private const val VERB_ANY = """(用|改成|改为|换成|换为|写成|应该是|应该用|要用|得用|改用|是|换|改)(?:一下|的是|的)?"""
    private const val GENDER_DESC = """女的|女性的|女生的|女人的|男的|男性的|男生的|男人的|动物的|东西的"""
    private const val DESC_TARGET = """(?:(女[字子]?[旁边]|单人[旁边]|单立人|人字[旁边]|宝盖头)的?(?:那个|这个)?[他她它]?|(女的|女性的|女生的|女人的|男的|男性的|男生的|男人的|动物的|东西的)(?:那个|这个)?[他她它])(?:字)?"""
    private const val SCOPE_FORWARD = """下面|下边|后面|后边|接下来"""
    private const val SCOPE_ALL = """这里|这些|上面|上边|前面|前边|刚才|刚刚|这段|上述|以上|里面|全文|整段|全部|所有"""
    /**
     * Only these scopes make an instruction forward-only; all others, and no scope at all, start
     * the rewrite at piece 0, so they also cover pieces after the instruction.
     */
    private val SCOPE_FORWARD_RE = Regex("^(?:$SCOPE_FORWARD)$")
}
