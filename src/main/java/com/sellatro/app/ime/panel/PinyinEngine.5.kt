package com.sellatro.app.ime.panel

import android.content.Context
import com.sellatro.app.store.DictUpdater
import com.sellatro.app.store.HotWordUpdater

object PinyinEngine {

    // 全键盘模糊音规则集（如 "zh"、"nl"、"ang"）。空集 = 不展开。
    private var fuzzyPairs: Set<String> = emptySet()

    @Volatile private var syllablePrefixes: Set<String>? = null  // 由 syllables 懒构造的全部音节前缀

    // 当前加载的拼音词库数据
    internal var data: PinyinData = PinyinData()

    // 后台预热：起守护线程顺序跑——核心库(load) → 增量覆盖(applyHotDelta，核心库就绪时) →
    // 全量库(loadFull) → 后台检测更新。文件 IO + 解析全在此线程，不阻塞主线程。
    // 全量库已加载则直接返回。
    fun warmUp(ctx: Context) {
        if (fullLoaded) return
        val app = ctx.applicationContext
        Thread({
            load(app!!)
            // The delta is applied on top of the core library only after it has loaded, and before
            // the full library loads.
            if (coreLoaded) HotWordUpdater.installedDelta(app)?.let { applyHotDelta(it) }
            loadFull(app)
            HotWordUpdater.checkAndUpdate(app)
            DictUpdater.checkAndUpdate(app)
        }, "pinyin-warmup").apply { isDaemon = true }.start()
    }

    fun isLoaded() = coreLoaded

    // 核心库 / 全量库是否已加载
    @Volatile private var coreLoaded = false
    @Volatile private var fullLoaded = false
    internal fun isSyllable(s: String) = data.syllables.contains(s)
    internal fun isSyllableForTest(s: String) = data.syllables.contains(s)
    internal fun isSyllablePrefix(s: String): Boolean {
        val p = syllablePrefixes ?: run {
            val built = HashSet<String>()
            for (w in data.syllables) for (i in 1..w.length) built.add(w.substring(0, i))
            // An empty prefix set is not cached, so the set gets built on a later call once
            // syllables exist.
            if (built.isEmpty()) return false
            syllablePrefixes = built; built
        }
        return s in p
    }

    // 设置启用的模糊规则集；规则变化时清空缓存。
    fun setFuzzyPairs(keys: Set<String>) {
        if (fuzzyPairs == keys) return
        fuzzyPairs = keys
        synchronized(cache) { cache.clear() }   // 模糊规则换了，旧缓存作废
    }

    /** 一个音节按已启用模糊规则得到的变体(含原音节)，只保留原音节与合法音节。 */
    fun fuzzyVariantsForSyllable(syl: String): List<String> {
        if (fuzzyPairs.isEmpty()) return listOf(syl)
        val out = LinkedHashSet<String>(); out.add(syl)

        // 声母互换：开头为 a 换成 b，否则开头为 b 换成 a
        fun swapHead(a: String, b: String) {
            when {
                // "zh" is tested before "z" because every "zh" syllable also starts with "z"; in
                // the other order "zhi" would become "zhzhi".
                syl.startsWith(a) -> out.add(b + syl.substring(a.length))
                syl.startsWith(b)  -> out.add(a + syl.substring(b.length))
            }
        }
        if ("zh" in fuzzyPairs) swapHead("zh", "z")
        if ("ch" in fuzzyPairs) swapHead("ch", "c")
        if ("sh" in fuzzyPairs) swapHead("sh", "s")
        if ("nl" in fuzzyPairs) swapHead("n", "l")
        if ("rl" in fuzzyPairs) swapHead("r", "l")
        if ("fh" in fuzzyPairs) swapHead("f", "h")
        // 韵母 an↔ang，排除 ian/iang/uan/uang 结尾
        if ("ang" in fuzzyPairs) when {
            syl.endsWith("ang") && !syl.endsWith("iang") && !syl.endsWith("uang")
                -> out.add(syl.dropLast(3) + "an")
            syl.endsWith("an") && !syl.endsWith("ian") && !syl.endsWith("uan")
                -> out.add(syl.dropLast(2) + "ang")
        }
        fun swapTail(a: String, b: String) {   // 韵尾 a↔b 互换
            when {
                syl.endsWith(a) -> out.add(syl.dropLast(a.length) + b)
                syl.endsWith(b)  -> out.add(syl.dropLast(b.length) + a)
            }
        }
        if ("eng" in fuzzyPairs) swapTail("eng", "en")
        if ("ing" in fuzzyPairs) swapTail("ing", "in")
        if ("iang" in fuzzyPairs) swapTail("iang", "ian")
        if ("uang" in fuzzyPairs) swapTail("uang", "uan")
        // Swaps can produce strings that are not syllables (for example "l" + rest), so those are
        // dropped here.
        return out.filter { it == syl || data.syllables.contains(it) }   // 仅保留原音节和合法音节
    }

    /** 按音节切分后各音节模糊变体的组合键(最多 8 个)；未启用、切分与原串不符、
     *  含非法音节或组合数不在 2..8 → 仅原键。 */
    private fun fuzzyKeysOf(full: String, sylls: List<String>): List<String> {
        if (fuzzyPairs.isEmpty() || sylls.isEmpty()) return listOf(full)
        // The split must rebuild the input exactly, or the combined keys would not match what was
        // typed.
        if (sylls.joinToString("") != full) return listOf(full)
        if (sylls.any { !data.syllables.contains(it) }) return listOf(full)
        val per = sylls.map { fuzzyVariantsForSyllable(it) }
        val combos = per.fold(1) { a, v -> a * v.size }
        // A product of 1 means there are no variants. For example, "zhang" and "san" with "zh",
        // "sh" and "ang" give 3 × 3 = 9 if every variant is a syllable, which is over 8, so only
        // the original key is returned.
        if (combos !in 2..8) return listOf(full)
        var keys = listOf("")
        per.forEach { v -> keys = keys.flatMap { k -> v.map { k + it } } }
        return keys
    }

    /** 首字母简拼键的 n↔l、r↔l 模糊键集(含原键)；未启用或组合数不在 2..8 → 仅原键。 */
    private fun fuzzyAbbrKeys(full: String): List<String> {
        val nl = "nl" in fuzzyPairs
        val rl = "rl" in fuzzyPairs
        if (!nl && !rl) return listOf(full)
        val per = full.map { ch -> when (ch) {
            'l' -> {
                val lv = mutableListOf('l')
                if (nl) lv.add('n')
                if (rl) lv.add('r')
                lv
            }
            'n' -> if (nl) listOf('n', 'l') else listOf('n')
            'r' -> if (rl) listOf('r', 'l') else listOf('r')
            else      -> listOf(ch) } }
        val combos = per.fold(1) { a, v -> a * v.size }
        if (combos !in 2..8) return listOf(full)
        var keys = listOf("")
        per.forEach { v -> keys = keys.flatMap { k -> v.map { k + it } } }
        // Each per-character list starts with the original character, so the original key stays
        // first after distinct().
        return (listOf(full) + keys).distinct()
    }

    /** 单个音节的模糊读音(变体再展开一层，不含原音节)。 */
    private fun fuzzyCharSyllables(syl: String): List<String> {
        val out = LinkedHashSet<String>()
        // Runs a second round so that rules combine. For example, with "zh" and "ang" on, "zhang"
        // gives "zang" and "zhan", and "zang" then gives "zan".
        for (v in fuzzyVariantsForSyllable(syl)) { out.add(v); out.addAll(fuzzyVariantsForSyllable(v)) }
        out.remove(syl)
        return out.toList()
    }

    /** t9 时按键码精确拼写判断；否则判断 code 是否恰由 word 各字的某个读音依次拼成。 */
    internal fun isFullReading(word: String, code: String, t9: Boolean): Boolean {
        if (t9) return spellsExactly(word, code)
        fun go(i: Int, at: Int): Boolean {
            if (i == word.length) return at == code.length
            val rs = data.charReadings[word[i]] ?: return false
            // Backtracks because a character can have several readings of different lengths, and
            // the first match may leave a rest of the code that fails.
            return rs.any { code.startsWith(it, at) && go(i + 1, at + it.length) }
        }
        return go(0, 0)
    }

    /** 词频，无则 0。 */
    internal fun wordFreqOf(w: String) = data.wordFreq[w] ?: 0

    /** tail 末尾最长(至少 3 个字符、至多 completionMaxPrefix)且有补全的后缀对应的补全列表；无则空。 */
    fun completeTail(tail: String): List<String> {
        val hi = data.completionMaxPrefix
        if (tail.length < 3 || hi == 0) return emptyList()
        // Tries the longest suffix first. For example, with tail "abcdef" and a maximum of 4, it
        // checks "cdef" and then "def".
        for (len in minOf(tail.length, hi) downTo 3)
            data.completion[tail.substring(tail.length - len)]?.let { if (it.isNotEmpty()) return it }
        return emptyList()
    }

    /** 测试用：单字频次，无则 0。 */
    internal fun uniFreqForTest(ch: String) = data.uni[ch] ?: 0

    /** 候选排序频次：先查词频，再查单字频，无则 0。 */
    internal fun pictureWordFrequency(w: String): Int =
        data.wordFreq[w] ?: data.uni[w] ?: 0

    /** 双拼码 → 对应的音节列表，首次调用时懒构建。 */
    private fun dual14Syllables(code: String): List<String> {
        val d = data
        var m = d.dual14Syl
        // Locks on the captured data instance. A later replacement of data builds its own map.
        if (m == null) synchronized(d) {   // 双重检查，避免重复构建
            m = d.dual14Syl
            if (m == null) {
                m = d.syllables.filter { it.isNotEmpty() && it.all { c -> c in 'a'..'z' } }.groupBy { PictureDual14Decoder.encode(it) }
                d.dual14Syl = m
            }
        }
        return m!![code] ?: emptyList()
    }

    /** 双拼句子解码，只取各候选句的文本。 */
    internal fun dual14SentenceDecode(code: String): List<String> =
        dual14SentenceScored(code).map { it.text }
}
