package com.sellatro.app.ime.panel

import com.sellatro.app.store.CodeMruRow

object PinyinEngine {

    var data = PinyinData()

    /** 用户候选池：词 → 选过的次数 */
    private val selectionFreq = HashMap<String, Int>()

    @Volatile
    private var brandWords: Set<String> = emptySet()

    @Volatile
    private var commonBrandWords: Set<String> = emptySet()

    /** 码 → (词 → 该码下的选择记录) */
    private val codeSel = HashMap<String, HashMap<String, CodeSel>>()

    class CommitLearning(val composedOk: Boolean, val codeMru: List<CodeMruRow>?)

    /** 品牌词排到次选：只在前 7 个候选里找 */
    private fun preferBrandSecond(out: List<PyCandidate>, code: String): List<PyCandidate> {
        val brands = brandWords
        // Short codes (under 4 chars) and lists with a single candidate are left as they are.
        if (brands.isEmpty() || code.length < 4 || out.size < 2) return out
        val lim = minOf(out.size, 7)
        val b = (0 until lim).firstOrNull {
            out[it].text in brands && out[it].consume >= code.length
        } ?: return out
        val brand = out[b]
        // 该码最近选过的词（品牌词，或排在前面的整码候选）
        val latest = synchronized(codeSel) {
            codeSel[code]?.entries
                ?.filter { (w, _) -> w in brands || (0 until lim).any { out[it].text == w && preferBrandSecondWhole(out, code, it) } }
                ?.maxByOrNull { it.value.seq }?.key
        }
        val common = brand.text in commonBrandWords
        val picked: Int = when {
            latest == brand.text -> -1                      // 最近选的就是品牌词：置首
            // Safe with first: a latest word outside brands only passed the filter by matching one
            // of the first lim candidates.
            latest != null && latest !in brands -> (0 until lim).first { out[it].text == latest }
                                                            // 记忆优先：最近选的词排首，品牌词次之
            latest == null && selectionFreq[brand.text] ?: 0 > 0 -> return out  // 该码无记录但品牌词选过：不动
            // 常用品牌词：词频胜过首选则置首，否则排次选
            common -> {
                if (b == 0) return out
                if (brandStrength(out[0].text) < brandStrength(brand.text)) -1 else {
                    if (b == 1) return out                 // 本就在次选
                    0
                }
            }
            // 找同码的个人词或词频足够高的同长整码词排首；找不到则品牌词置首
            else -> {
                // The rival must reach at least 150 and beat the brand word's own strength.
                val minFreq = maxOf(150, brandStrength(brand.text) + 1)
                val t9 = code.all { it in '2'..'9' }
                (0 until lim).firstOrNull {
                    val c = out[it]
                    it != b && !c.cloud && !c.phrase && !c.corrected && c.emojiTrigger == null && c.text !in brands &&
                        ((if (t9) data.personalByDigits else data.personalByPy)[code]?.contains(c.text) == true ||
                         (c.text.length == brand.text.length && preferBrandSecondWhole(out, code, it) && brandStrength(c.text) >= minFreq))
                } ?: -1
            }
        }
        // Brand already first, or picked word first and brand second: the reorder would change
        // nothing.
        if (picked < 0 && b == 0) return out
        if (picked == 0 && b == 1) return out
        val res = ArrayList<PyCandidate>(out.size)
        // Result order: picked word (if any), the brand word, then the rest in their original
        // order.
        if (picked >= 0) res += out[picked]
        res += brand
        out.forEachIndexed { i, c -> if (i != b && i != picked) res += c }
        return res
    }

    // 候选吃满整码且至少两个字
    private fun preferBrandSecondWhole(out: List<PyCandidate>, code: String, i: Int): Boolean =
        out[i].consume >= code.length && out[i].text.length >= 2

    /** 只该在整拼时靠前的热词：不在个人词库、也不是整码拼出时，挪到第 6 位 */
    private fun demoteHotFullOnly(out: List<PyCandidate>, code: String, t9: Boolean): List<PyCandidate> {
        val fullOnly = data.hotFullOnly
        if (fullOnly.isEmpty() || out.size <= 1) return out
        val personal = (if (t9) data.personalByDigits else data.personalByPy)[code]
        val lim = minOf(out.size, 6)

        fun spellsWhole(w: String): Boolean {
            val key = data.primaryKey(w) ?: return false
            return (if (t9) PinyinData.lettersToDigits(key) else key) == code
        }

        var res: ArrayList<PyCandidate>? = null
        // Walk backwards: a moved item is reinserted at index 5 or later, so indices below i stay
        // put and each original entry is checked once.
        for (i in lim - 1 downTo 0) {
            val c = (res ?: out)[i]
            if (c.text in fullOnly && personal?.contains(c.text) != true && !spellsWhole(c.text)) {
                // Copy only on the first move, so an untouched list is returned as the same
                // instance.
                if (res == null) res = ArrayList(out)
                res.removeAt(i)
                // After the removal, index 5 is the 6th slot; a shorter list puts the word at the
                // end.
                res.add(minOf(res.size, 5), c)
            }
        }
        return res ?: out
    }

    fun learnCommit(
        text: String,
        code: String,
        t9: Boolean,
        composed: Pair<String, String>?,
        prev: String = "",
        ctxKey: String? = if (prev.isNotEmpty()) prev else null,
    ): CommitLearning {
        recordSelection(text, code)
        if (ctxKey != null && code.isNotEmpty()) {
            synchronized(ctxCodeLast) {
                ctxCodeLast["$ctxKey\u0001$code"] = text
            }
        }
        if (prev.isNotEmpty()) notePairPick(prev, text)
        val composedOk = composed != null && learnComposedWord(composed.first, composed.second)
        // 该码下选过品牌词
        val brandCode = !t9 && code.isNotEmpty() && brandWords.isNotEmpty() &&
            synchronized(codeSel) { codeSel[code]?.keys?.any { it in brandWords } == true }
        // The code MRU is exported only for t9, a learned composed word, or a code with a picked
        // brand word; otherwise null.
        return CommitLearning(composedOk, if (t9 || composedOk || brandCode) exportCodeMru() else null)
    }

    private fun brandStrength(w: String): Int = maxOf(freqOf(w), data.hotFreq[w] ?: 0)

    // Σ 0.9^k（k < n）：选择次数的衰减累加
    private fun selectionStrength(n: Int): Double = (1 - Math.pow(0.9, n.toDouble())) / 0.1
    /** 该码下是否选过该词 */
    internal fun selectedOnCode(code: String, word: String): Boolean = synchronized(codeSel) {
        codeSel[code]?.containsKey(word) == true
    }

    private fun codeCount(code: String, word: String): Int =
        synchronized(codeSel) { codeSel[code]?.get(word)?.count ?: 0 }

    // 只导出纯数字（t9）和纯字母（拼音）两类码
    fun exportCodeMru(): List<com.sellatro.app.store.CodeMruRow> =
        synchronized(codeSel) {
            codeSel.flatMap { (code, m) ->
                when {
                    code.all { it in '2'..'9' } -> m.map { (w, r) -> com.sellatro.app.store.CodeMruRow(code, w, r.time, r.count) }
                    code.all { it in 'a'..'z' } -> {
                        // 拼音码只导出组出的词，或含品牌词的码下的全部词
                        val brandCode = m.keys.any { it in brandWords }
                        m.filter { (_, r) -> r.composed || brandCode }
                            .map { (w, r) -> com.sellatro.app.store.CodeMruRow(code, w, r.time, r.count, r.composed) }
                    }
                    else -> emptyList()
                }
            }.sortedByDescending { it.time }.take(2000)  // 截断，保留最近的 2000 条
        }

}
