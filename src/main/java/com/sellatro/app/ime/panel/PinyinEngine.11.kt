package com.sellatro.app.ime.panel

object PinyinEngine {
    @Volatile
    private var coreLoaded = false
    private var data = PinyinData()

    // 各 T9 数字键（下标即数字）的相邻键，用于笔误替换与删除判定。
    private val T9_NEIGHBORS = arrayOf("", "", "35", "26", "57", "2468", "359", "48", "579", "68")
    private var typoMinFreq = 300
    private var typoSecondRatio = 30
    private var typoInsMinFreq = 300
    private var typoInsRatio = 30
    internal var typoSkipE0 = 50
    internal var typoMaxFix = 2

    /** 取 [code] 精确对应的全拼读音词（≥2 字），按词频降序取前 [k] 个。 */
    private fun t9ExactFullTop(code: String, k: Int): List<Pair<String, Int>> {
        val seen = HashSet<String>()
        val out = ArrayList<Pair<String, Int>>()
        fun add(w: String) {
            if (w.length >= 2 && seen.add(w) && isFullReading(w, code, true)) {
                out.add(w to freqOf(w))
            }
        }
        data.t9Fast[code]?.forEach { add(it.word) }
        data.domainByDigits[code]?.forEach { add(it.text) }
        data.personalByDigits[code]?.forEach { add(it) }
        return out.sortedByDescending { it.second }.take(k)
    }

    /**
     * T9 笔误纠错：枚举重复键、相邻互换、邻键替换、邻键删除与插入得到的变体码，
     * 收集高频的精确全拼词作为纠错候选。
     */
    internal fun t9TypoFixes(digits: String, list: List<PyCandidate>): List<T9Fix> {
        if (!coreLoaded || list.isEmpty()) return emptyList()
        if (digits.length !in 4..14 || digits.any { it !in '2'..'9' }) return emptyList()
        val codes = LinkedHashSet<String>()
        // 重复按键：去掉其中一个。
        for (i in 1 until digits.length) {
            if (digits[i] == digits[i - 1]) codes.add(digits.removeRange(i, i + 1))
        }
        // 相邻两键互换。
        for (i in 0 until digits.length - 1) {
            if (digits[i] != digits[i + 1]) {
                codes.add(digits.substring(0, i) + digits[i + 1] + digits[i] + digits.substring(i + 2))
            }
        }
        // 邻键替换。
        for (i in digits.indices) {
            T9_NEIGHBORS[digits[i] - '0'].forEach { n ->
                codes.add(digits.substring(0, i) + n + digits.substring(i + 1))
            }
        }
        codes.remove(digits)
        // Codes added from here on are deletions and cost 55. A code already present keeps its
        // earlier, cheaper index, because the set is ordered by first insertion.
        val delStart = codes.size
        // 删除与前后键相邻的多按键。
        for (i in digits.indices) {
            val nb = T9_NEIGHBORS[digits[i] - '0']
            if (digits.getOrNull(i - 1)?.let { it in nb } == true ||
                digits.getOrNull(i + 1)?.let { it in nb } == true
            ) {
                codes.add(digits.removeRange(i, i + 1))
            }
        }
        val insStart = codes.size
        // 任意位置插入一键，最多新增 128 个码。
        for (i in 0..digits.length) {
            for (k in '2'..'9') {
                // This caps insertions at 128 new codes. Once the cap is hit, every later inner
                // loop breaks at once.
                if (codes.size >= insStart + 128) break
                val c = digits.substring(0, i) + k + digits.substring(i)
                // Inserting the same digit just before or after an equal key gives the same code,
                // and the set keeps only one copy.
                if (c != digits) codes.add(c)
            }
        }
        val own = t9ExactFullTop(digits, 1)
        var e0 = own.firstOrNull()?.second ?: 0
        for (c in list) {
            // Only non-emoji candidates covering the whole code with an exact full reading raise
            // e0.
            if (c.emojiTrigger == null && c.consume >= digits.length && c.text.length >= 2 &&
                isFullReading(c.text, digits, true)
            ) {
                e0 = maxOf(e0, freqOf(c.text))
            }
        }
        // 原码本身已有足够常用的词时不纠错。
        if (e0 >= typoSkipE0) return emptyList()
        val head = list.firstOrNull { it.emojiTrigger == null } ?: return emptyList()
        val headLocked = head.phrase ||
            data.personalByDigits[digits]?.contains(head.text) == true ||
            data.t9ChatPin[digits]?.any { it.first == head.text } == true ||
            data.domainByDigits[digits]?.any { it.text == head.text } == true ||
            (head.text.length == 1 && head.consume == digits.length)
        // A fix may go first only when the typed code has no exact word at all and the head is not
        // locked.
        val topAllowed = own.isEmpty() && e0 == 0 && !headLocked
        val known = list.take(6).mapTo(HashSet()) { it.text }
        val base = maxOf(1, e0)
        val out = ArrayList<T9Fix>()
        codes.forEachIndexed { index, code ->
            val ins = index >= insStart
            val del = !ins && index >= delStart
            for ((w, f) in t9ExactFullTop(code, 3)) {
                val minF = if (ins) typoInsMinFreq else typoMinFreq
                val ratio = if (ins) typoInsRatio else typoSecondRatio
                // A word needs both the absolute minimum and ratio × base. For example, with e0 =
                // 10 and ratio 30 it needs f ≥ 300. Using Long keeps the product from overflowing.
                if (f < minF || f < base.toLong() * ratio) continue
                // This drops words already shown and keeps each word once, at its first (cheapest)
                // code.
                if (!known.add(w)) continue
                // A fix differing from the head by only one character is never placed first.
                val oneCharAway = w.length == head.text.length &&
                    w.indices.count { w[it] != head.text[it] } == 1
                out.add(T9Fix(w, f, if (ins) 50 else if (del) 55 else 40, topAllowed && !oneCharAway))
            }
        }
        return out.sortedWith(compareBy<T9Fix> { it.cost }.thenByDescending { it.freq }).take(typoMaxFix)
    }

    fun t9CorrectionCandidates(digits: String, exact: List<PyCandidate>): List<PyCandidate> =
        t9TypoFixes(digits, exact).map { PyCandidate(it.text, digits.length, correction = true) }

    /** 把纠错候选插入列表：可置顶的放首位，否则放在首个候选（及其后的表情）之后。 */
    fun withT9Correction(digits: String, list: List<PyCandidate>): List<PyCandidate> {
        val fixes = t9TypoFixes(digits, list)
        if (fixes.isEmpty()) return list
        val moved = fixes.mapTo(HashSet()) { it.text }
        val next = list.filter { it.text !in moved }.toMutableList()
        var at = 0
        if (!fixes[0].top) {
            at = 1
            // Skips the emoji that follows the head candidate.
            if (next.getOrNull(1)?.emojiTrigger != null) at = 2
        }
        for (f in fixes) {
            // The index is clamped because the filtered list may be shorter than at.
            next.add(minOf(at, next.size), PyCandidate(f.text, digits.length, correction = true))
            at++
        }
        return next
    }
}
