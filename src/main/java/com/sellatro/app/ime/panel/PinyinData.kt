/*
 * Holds every lookup table the pinyin panel draws candidates from, filled from JSON and binary
 * assets by a set of load methods. loadCore must run first. It fills syllables, chars, words, word
 * frequencies, abbreviations and the hot-word list, then derives sylByDigits, the sorted wordKeys
 * and charReadings. The later loaders (LM, T9, context words, completion, domain and abbreviation
 * packs, word bigrams) each add their own tables. Derived views such as charToSyl, rankedChars and
 * hotByKey read maps filled earlier, so they depend on load order. Prefix lookups go through
 * sorted key arrays and a binary lower bound, and T9 digit keys come from lettersToDigits.
 */
package com.sellatro.app.ime.panel

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.InputStreamReader

import org.json.JSONArray
import org.json.JSONObject

/**
 * 拼音词典数据：核心词库、词频、上下文词、T9、热词、LM（流式加载）、词级二元、
 * 个人短语、领域词库，以及 charToSyl/charReadings/rankedChars。
 */
internal class PinyinData {
    /**
     * Valid syllable set; isEmpty tests it, and segmentByTable only accepts pieces found here.
     */
    val syllables = HashSet<String>()
    /**
     * Syllable → string of characters; a character's position in that string decides which
     * syllable charToSyl picks for it.
     */
    val chars = HashMap<String, String>()
    val charsFull = HashMap<String, String>()
    /**
     * Pinyin key → candidate words in file order; a repeated key in the asset keeps only the last
     * list.
     */
    val words = HashMap<String, MutableList<String>>()
    val abbr = HashMap<String, List<String>>()
    /**
     * Filled only by loadAbbrPack, which replaces the list for each key the pack produces.
     */
    val abbr26 = HashMap<String, List<String>>()
    /**
     * Key → list read as-is from the mixed asset by loadMixed.
     */
    val mixedTop = HashMap<String, MutableList<String>>()

    /** T9 数字键 → 候选词及频率。 */
    val t9Fast = HashMap<String, MutableList<WordFreq>>()
    /** [t9Fast] 的 key 有序数组 ⇒ 前缀查询 = 二分定位区间。 */
    val t9Keys = ArrayList<String>()
    /** T9 熟词优选：数字码 → (最常选词, 选择次数)。 */
    val t9Learned = HashMap<String, Pair<String, Int>>()
    /** T9 会话词库：数字码 → (词, 来源标签集)。 */
    val t9ChatPin = HashMap<String, MutableList<Pair<String, Set<String>>>>()

    /** 热词包词条 → 频率。 */
    val hotFreq = HashMap<String, Int>()
    /** 热词包标记「仅整词」的词：不生成首字母缩写与音节前缀键。 */
    val hotFullOnly = HashSet<String>()
    /** 热词包缺词按 keyOf 建的 key → 词。 */
    @Volatile var hotByPy: Map<String, List<String>> = emptyMap()
        private set
    /** 热词包里不在基础词库 words 中、且至少两字的词（按热词包顺序）。 */
    private val hotMissing = ArrayList<String>()

    /**
     * Word → count from the frequency asset; freqTotal is its denominator.
     */
    val wordFreq = HashMap<String, Int>()
    /**
     * LM unigram counts by token; merged in by loadLm, which overwrites equal keys and keeps the
     * others.
     */
    val uni = HashMap<String, Int>()
    /**
     * LM rows: key → (token → count), stored after compactLmRow.
     */
    val tri = HashMap<String, Map<String, Int>>()
    /** 单字 unigram（[uni] 的一字子集），按字符直接查询。 */
    val uniChar = HashMap<Char, Int>()
    /**
     * Bigram rows in the same shape as tri, merged the same way by loadLm.
     */
    val bi = HashMap<String, Map<String, Int>>()
    /**
     * Never below 1.0, so dividing a count by it cannot divide by zero.
     */
    var lmTotal = 1.0
        private set
    /**
     * T9 digit string → syllables typed with it, e.g. "ni" and "mi" both land under "64".
     */
    val sylByDigits = HashMap<String, MutableList<String>>()

    /**
     * Previous word → (next word → count); ctxTotal holds each row's sum.
     */
    val ctxNext = HashMap<String, Map<String, Int>>()
    val ctxTotal = HashMap<String, Int>()
    /** 词频总量（用于把 word→freq 归一化成概率）。 */
    var freqTotal = 1.0
        private set

    /** 全词库 key 有序数组 ⇒ [wordLowerBound] 二分。 */
    val wordKeys = ArrayList<String>()

    /** 热词包词条的复合 key（全拼、首字母缩写、音节前缀与余音缩写）→ 词，按热词频率降序。 */
    @Volatile var hotByKey: Map<String, List<String>> = emptyMap()
        private set
    /** 热词数据（pairs、条目及各索引）。 */
    @Volatile var hot: HotDelta = HotDelta(emptyList(), emptyList(), emptySet(), emptyMap(), emptyMap(), emptyMap())

    /** 热词包全量词序，[buildHotByKey] 的来源。 */
    private val hotOrderAll = ArrayList<String>()

    /** 领域词库：按拼音（及数字串）双索引。 */
    @Volatile var domainByPy: HashMap<String, MutableList<DomainWord>> = HashMap()
    /**
     * Holds the same DomainWord instances as domainByPy, keyed by the pinyin's T9 digits.
     */
    @Volatile var domainByDigits: HashMap<String, MutableList<DomainWord>> = HashMap()
    /** 用户个人短语：按拼音（及数字串）索引。 */
    val personalByPy = HashMap<String, MutableList<String>>()
    /**
     * Same words as personalByPy, keyed by digit string; pinyin that does not map to digits is
     * absent here.
     */
    val personalByDigits = HashMap<String, MutableList<String>>()
    /** 个人高频强命中词（词→权重）。 */
    val personalStrong = HashMap<String, Int>()
    /** 个人缩写：缩写拼音/数字 → 个人词。 */
    val personalAbbrByPy = HashMap<String, MutableList<String>>()
    val personalAbbrByDigits = HashMap<String, MutableList<String>>()

    /**
     * 汉字 → 主用拼音：该字在 chars 某音节串中位置最靠前的那个音节。
     * 用于把汉字串解成拼音。
     */
    val charToSyl: Map<Char, String> by lazy {
        // Keeps, per character, the syllable and the smallest index at which it appears. Example:
        // "地" at index 1 under "de" and index 0 under "di" gives "di". Ties keep whichever
        // syllable the map yields first. Because it is lazy, chars must be filled before the first
        // access, which loadCore does before indexHotByPy touches it.
        val best = HashMap<Char, Pair<String, Int>>()
        for ((syl, cs) in chars) cs.forEachIndexed { i, ch ->
            val cur = best[ch]
            if (cur == null || i < cur.second) best[ch] = syl to i
        }
        best.mapValues { it.value.first }
    }

    /** 排序时非主用读音的字按此比例降权。 */
    private val nonPrimaryDiscount = 0.05

    /**
     * Syllable → ranked list; entries are never removed, so the order reflects uni and chars as
     * they were at the first call for that syllable.
     */
    private val rankedCharsCache = HashMap<String, List<Char>>()

    /** 汉字 → 全部读音（来自 charsFull，为空时用 chars）。 */
    @Volatile
    var charReadings: Map<Char, List<String>> = emptyMap()
        private set

    /** 全键盘补齐索引：拼写前缀 → 候选完整音节串。 */
    @Volatile
    var completion: Map<String, List<String>> = emptyMap()
        private set
    /**
     * Length of the longest completion key, letting callers cap how much of the typed prefix they
     * try.
     */
    var completionMaxPrefix = 0
        private set

    /** 词级二元的 CSR 稀疏存储：[wbIds] token → id。 */
    val wbIds = HashMap<String, Int>()
    @Volatile var dual14Syl: Map<String, List<String>>? = null
    /**
     * Unigram count per word id, indexed by the values in wbIds.
     */
    var wbUni = IntArray(0)
        private set
    /**
     * CSR row offsets with n + 1 entries: row i spans wbCols/wbCounts from wbRowStart[i] up to
     * wbRowStart[i + 1]. The initial single zero describes zero rows.
     */
    var wbRowStart = IntArray(1)
        private set
    /**
     * Column word ids per row; within a row they never decrease, because they are rebuilt by
     * adding non-negative deltas.
     */
    var wbCols = IntArray(0)
        private set
    var wbCounts = IntArray(0)
        private set
    /**
     * Sum of counts in each row, computed while reading rather than stored in the file.
     */
    var wbRowTotal = IntArray(0)
        private set
    /**
     * Total taken from the binary header, not recomputed.
     */
    var wbTotal = 0
        private set

    /** 全词库有序 key 中首个 ≥ [key] 的下标。 */
    fun wordLowerBound(key: String): Int = lowerBound(wordKeys, key)

    /**
     * Must be rebuilt after words changes, or wordLowerBound searches stale keys; loadCore calls
     * it once words is complete.
     */
    private fun buildWordKeys() {
        wordKeys.clear()
        wordKeys += words.keys
        wordKeys.sort()
    }

    /**
     * True until loadCore has read at least one non-empty syllable.
     */
    val isEmpty: Boolean get() = syllables.isEmpty()

    /**
     * Reads the whole asset as one string; Kotlin's bufferedReader decodes it as UTF-8.
     */
    private fun read(assets: AssetSource, name: String): String =
        assets.open(name).bufferedReader().use { it.readText() }

    /** 收集热词包里不在基础词库中的词（至少两字）。 */
    private fun collectHotMissing(order: List<String>) {
        // Marks hot words that occur in any list in words, whatever their pinyin key.
        val inWords = HashSet<String>()
        for (list in words.values) for (w in list) if (hotFreq.containsKey(w)) inWords.add(w)
        hotMissing.clear()
        // Keeps the hot-list order and drops single-character words even when they are missing.
        for (w in order) if (w.length >= 2 && w !in inWords) hotMissing += w
    }

    /** 按 [keyOf] 给缺词建索引；keyOf 返回 null 的词跳过。 */
    fun indexHotByPy(keyOf: (String) -> String?) {
        val m = HashMap<String, MutableList<String>>()
        // Missing words sharing a key go into one list in hotMissing order.
        for (w in hotMissing) keyOf(w)?.let { m.getOrPut(it) { ArrayList(2) } += w }
        hotByPy = m
    }

    fun hotMissingWords(): List<String> = hotMissing.toList()

    /**
     * Each hot word gets its full primary key, a short initial-letter key, and, when the key
     * splits cleanly, keys for every spelling prefix of each later syllable and for mixed
     * full-plus-initials forms. Sorting by hotFreq descending first makes every key's list
     * highest-frequency first. Example: "你好" with full "nihao" and syllables [ni, hao] yields
     * "nihao", "nh", "nih" and "niha".
     */
    private fun indexHotByKey(order: List<String>, segment: (String) -> List<String>) {
        val m = HashMap<String, MutableList<String>>()
        fun put(k: String, w: String) {
            // Keys shorter than two letters are dropped, and a word is added at most once per key.
            if (k.length >= 2) m.getOrPut(k) { ArrayList(2) }.let { if (w !in it) it += w }
        }
        for (w in order.sortedByDescending { hotFreq[it] ?: 0 }) {
            if (w.length < 2) continue
            // A word containing any character without a primary syllable gets no keys at all.
            val full = primaryKey(w) ?: continue
            put(full, w)
            if (w in hotFullOnly) continue
            // 首字母缩写——仅短词
            if (w.length <= 6) put(w.map { charToSyl[it]!![0] }.joinToString(""), w)
            val sylls = segment(full)
            // Requires at least two syllables that rebuild the key exactly; a partial split from
            // the segmenter skips the prefix keys.
            if (sylls.size < 2 || sylls.joinToString("") != full) continue
            for (j in 1 until sylls.size) {
                val base = sylls.subList(0, j).joinToString("")
                // 第 j 音节的全部拼写前缀
                for (k in 1..sylls[j].length) put(base + sylls[j].substring(0, k), w)
                // 余音段缩写：base 后逐个接上各音节首字母
                var abbr = base
                // Example with base "ni" and remaining [hao, ma]: adds "nih" and then "nihm".
                for (k in j until sylls.size) { abbr += sylls[k][0]; put(abbr, w) }
            }
        }
        hotByKey = m
    }

    /**
     * Relies on hotOrderAll and hotFreq from loadCore; the caller supplies the syllable splitter.
     */
    fun buildHotByKey(segment: (String) -> List<String>) {
        indexHotByKey(hotOrderAll, segment)
    }

    /** 把词逐字换成主用拼音；有字查不到时返回 null。 */
    fun primaryKey(w: String): String? {
        val sb = StringBuilder()
        // all stops at the first character without a reading, and the partly built buffer is then
        // discarded.
        return if (w.all { ch -> charToSyl[ch]?.let { sb.append(it) } != null }) sb.toString() else null
    }

    /**
     * Order matters here. collectHotMissing needs both words and hotFreq. indexHotByPy goes
     * through primaryKey and therefore forces the lazy charToSyl, so chars must already be loaded.
     * The derived indexes are built last.
     */
    fun loadCore(src: AssetSource) {
        val o = JSONObject(read(src, "pinyin_fast.json"))
        val sylArr = o.optJSONArray("syllables")
        if (sylArr != null) {
            for (i in 0 until sylArr.length()) {
                val s = sylArr.optString(i)
                if (s.isNotEmpty()) syllables.add(s)
            }
        }
        val c = o.optJSONObject("chars")
        if (c != null) {
            for (k in c.keys()) chars[k] = c.optString(k)
        }
        val wordArr = o.optJSONArray("words")
        if (wordArr != null) {
            for (i in 0 until wordArr.length()) {
                val pair = wordArr.optJSONArray(i) ?: continue
                val py = pair.optString(0)
                val list = pair.optJSONArray(1) ?: continue
                // Rows with empty pinyin or no word array are skipped.
                if (py.isNotEmpty()) words[py] = MutableList(list.length()) { list.optString(it) }
            }
        }

        val freq = JSONObject(read(src, "pinyin_wordfreq.json"))
        // A missing or smaller total is clamped to 1.0 so probabilities stay finite.
        freqTotal = maxOf(1.0, freq.optDouble("total", 1.0))
        val f = freq.optJSONObject("f")
        if (f != null) {
            for (k in f.keys()) wordFreq[k] = f.optInt(k)
        }

        val ab = JSONObject(read(src, "pinyin_abbr_fast.json"))
        for (k in ab.keys()) {
            val a = ab.optJSONArray(k) ?: continue
            abbr[k] = MutableList(a.length()) { a.optString(it) }
        }

        val hotOrder = ArrayList<String>()
        val hotArr = JSONArray(read(src, "pinyin_hot.json"))
        for (i in 0 until hotArr.length()) {
            val e = hotArr.optJSONObject(i) ?: continue
            val w = e.optString("word")
            if (w.isEmpty()) continue
            hotFreq[w] = e.optInt("freq")
            hotOrder += w
            // Full-only words still get their full-pinyin key in indexHotByKey, but no
            // abbreviation or prefix keys.
            if (e.optBoolean("fullOnly")) hotFullOnly += w
        }
        collectHotMissing(hotOrder)
        indexHotByPy(::primaryKey)
        // Copied so buildHotByKey can be called later from the saved order.
        hotOrderAll.clear()
        hotOrderAll.addAll(hotOrder)
        buildSylByDigits()
        buildWordKeys()
        rebuildCharReadings()
    }

    /**
     * Appends to the existing lists without clearing them. Pinyin containing anything other than
     * keypad letters yields no digit string, so such entries are reachable only by pinyin.
     */
    fun addDomainEntries(pairs: List<Pair<String, String>>, topPinned: (String) -> Boolean = { true }) {
        for ((word, py) in pairs) {
            if (word.isEmpty() || py.isEmpty()) continue
            val e = DomainWord(word, topPinned(word))
            domainByPy.getOrPut(py) { ArrayList() }.add(e)
            val digits = lettersToDigits(py)
            if (digits.isNotEmpty()) domainByDigits.getOrPut(digits) { ArrayList() }.add(e)
        }
    }

    /**
     * Replaces all personal tables at once; strong is copied, not kept by reference.
     */
    fun setPersonalEntries(
        pairs: List<Pair<String, String>>,
        strong: Map<String, Int> = emptyMap(),
        abbrPairs: List<Pair<String, String>> = emptyList(),
    ) {
        personalByPy.clear()
        personalByDigits.clear()
        personalStrong.clear()
        personalStrong.putAll(strong)
        personalAbbrByPy.clear()
        personalAbbrByDigits.clear()
        // Unlike the pairs loop below, abbreviation pairs are not checked for empty strings;
        // duplicates within a key are still suppressed.
        for ((word, abbr) in abbrPairs) {
            personalAbbrByPy.getOrPut(abbr) { ArrayList() }.let { if (word !in it) it.add(word) }
            val digits = lettersToDigits(abbr)
            if (digits.isNotEmpty()) {
                personalAbbrByDigits.getOrPut(digits) { ArrayList() }.let { if (word !in it) it.add(word) }
            }
        }
        for ((word, py) in pairs) {
            if (word.isEmpty() || py.isEmpty()) continue
            personalByPy.getOrPut(py) { ArrayList() }.let { if (word !in it) it.add(word) }
            val digits = lettersToDigits(py)
            if (digits.isNotEmpty()) {
                personalByDigits.getOrPut(digits) { ArrayList() }.let { if (word !in it) it.add(word) }
            }
        }
    }

    /** 某音节下的字按 unigram 频率降序；非主用读音的字按 [nonPrimaryDiscount] 降权。结果缓存。 */
    fun rankedChars(syl: String): List<Char> = synchronized(rankedCharsCache) {
        rankedCharsCache.getOrPut(syl) {
            val cs = chars[syl]
            if (cs == null) {
                emptyList()
            } else {
                // distinct guards against a character listed twice under the same syllable.
                cs.toList().distinct().sortedByDescending { ch ->
                    val base = (uni[ch.toString()] ?: 0).toDouble()
                    val primary = charToSyl[ch]
                    if (primary != null && primary != syl) nonPrimaryDiscount * base else base
                }
            }
        }
    }

    /**
     * Uses charsFull as a whole once it has any entry, never a merge of both maps; each
     * character's readings keep first-seen order without repeats.
     */
    private fun rebuildCharReadings() {
        val out = HashMap<Char, MutableList<String>>()
        val source = if (charsFull.isEmpty()) chars else charsFull
        for ((reading, hanzi) in source) {
            for (ch in hanzi) {
                out.getOrPut(ch) { ArrayList() }.let { if (reading !in it) it.add(reading) }
            }
        }
        charReadings = out
    }

    /**
     * Returns the accepted pairs so the caller can reuse them after indexing.
     */
    fun loadDomainPack(src: AssetSource, name: String, topPinned: (String) -> Boolean): List<Pair<String, String>> {
        val arr = JSONArray(read(src, name))
        val pairs = ArrayList<Pair<String, String>>(arr.length())
        for (i in 0 until arr.length()) {
            val row = arr.optJSONArray(i) ?: continue
            val w = row.optString(0)
            val py = row.optString(1)
            if (w.isNotEmpty() && py.isNotEmpty()) pairs += w to py
        }
        addDomainEntries(pairs, topPinned)
        return pairs
    }

    /** 缩写包：拼音能按音节表完整切分且音节数等于字数的词，按首字母缩写进 [abbr26]。 */
    fun loadAbbrPack(src: AssetSource, name: String, freqOf: (String) -> Int) {
        val arr = JSONArray(read(src, name))
        val extra = HashMap<String, MutableList<String>>()
        for (i in 0 until arr.length()) {
            val row = arr.optJSONArray(i) ?: continue
            val w = row.optString(0)
            val py = row.optString(1)
            val segs = segmentByTable(py)
            if (segs.size != w.length || segs.sumOf { it.length } != py.length) continue
            val key = buildString { for (s in segs) append(s[0]) }
            extra.getOrPut(key) { ArrayList() }.add(w)
        }
        // Only keys produced by this pack are replaced; other abbr26 keys stay as they were.
        for ((key, list) in extra) abbr26[key] = list.sortedByDescending(freqOf)
    }

    fun loadDomain(src: AssetSource) {
        loadDomainPack(src, "pinyin_domain_place.json") { true }
    }

    /**
     * After this, charReadings comes only from charsFull, because rebuildCharReadings prefers it
     * whenever it is non-empty.
     */
    fun loadCharsFull(src: AssetSource) {
        val o = JSONObject(read(src, "pinyin_char_full.json"))
        for (py in o.keys()) charsFull[py] = o.optString(py)
        rebuildCharReadings()
    }

    fun loadCtxWords(src: AssetSource) {
        val o = JSONObject(read(src, "pinyin_ctx_words.json"))
        for (prev in o.keys()) {
            val arr = o.optJSONArray(prev) ?: continue
            val m = HashMap<String, Int>(arr.length())
            for (i in 0 until arr.length()) {
                val e = arr.optJSONArray(i) ?: continue
                val w = e.optString(0)
                // A missing count reads as 0 through optInt.
                if (w.isNotEmpty()) m[w] = e.optInt(1)
            }
            // Rows with no usable word are not stored, so a context with an entry also has a
            // ctxTotal.
            if (m.isNotEmpty()) {
                ctxNext[prev] = m
                ctxTotal[prev] = m.values.sum()
            }
        }
    }

    /**
     * Uses the strict get* accessors, so a malformed file throws. completion and
     * completionMaxPrefix are assigned only after the loop, so a failure leaves the previous maps
     * in place.
     */
    fun loadCompletion(src: AssetSource) {
        val map = JSONObject(read(src, "pinyin_completion.json")).getJSONObject("map")
        val out = HashMap<String, List<String>>(map.length())
        var maxLen = 0
        for (k in map.keys()) {
            val arr = map.getJSONArray(k)
            out[k] = (0 until arr.length()).map { arr.getString(it) }
            if (k.length > maxLen) maxLen = k.length
        }
        completionMaxPrefix = maxLen
        completion = out
    }

    fun loadMixed(src: AssetSource) {
        val o = JSONObject(read(src, "pinyin_mixed_top1000.json"))
        for (k in o.keys()) {
            val a = o.optJSONArray(k) ?: continue
            mixedTop[k] = MutableList(a.length()) { a.optString(it) }
        }
    }

    fun loadT9(src: AssetSource) {
        val o = JSONObject(read(src, "pinyin_t9_fast.json"))
        for (k in o.keys()) {
            val arr = o.optJSONArray(k) ?: continue
            val list = ArrayList<WordFreq>(arr.length())
            for (i in 0 until arr.length()) {
                val e = arr.optJSONArray(i) ?: continue
                val w = e.optString(0)
                if (w.isNotEmpty()) list.add(WordFreq(w, e.optInt(1)))
            }
            t9Fast[k] = list
        }
        // Sorted so that all keys sharing a digit prefix sit in one contiguous run starting at
        // t9LowerBound(prefix).
        t9Keys.addAll(t9Fast.keys)
        t9Keys.sort()

        // 可选资源：缺失或解析失败时跳过
        val learned = runCatching { JSONArray(read(src, "pinyin_t9_learned.json")) }.getOrNull()
        if (learned != null) {
            for (i in 0 until learned.length()) {
                val e = learned.optJSONObject(i) ?: continue
                val code = e.optString("code")
                val w = e.optString("word")
                val n = e.optInt("count")
                // Keeps, per code, the entry with the highest positive count; an equal count does
                // not replace the one already stored.
                if (code.isNotEmpty() && w.isNotEmpty() && n > 0 && n > (t9Learned[code]?.second ?: 0)) {
                    t9Learned[code] = w to n
                }
            }
        }

        val chatPin = runCatching { JSONObject(read(src, "pinyin_t9_chat_pin.json")) }.getOrNull()
        if (chatPin != null) {
            for (code in chatPin.keys()) {
                val arr = chatPin.optJSONArray(code) ?: continue
                val list = ArrayList<Pair<String, Set<String>>>(arr.length())
                for (i in 0 until arr.length()) {
                    val e = arr.optJSONArray(i) ?: continue
                    val w = e.optString(0)
                    val ks = e.optJSONArray(1)
                    val keep = HashSet<String>()
                    // Tag lists may be absent, giving the word an empty tag set.
                    if (ks != null) for (j in 0 until ks.length()) keep.add(ks.optString(j))
                    if (w.isNotEmpty()) list.add(w to keep)
                }
                if (list.isNotEmpty()) t9ChatPin[code] = list
            }
        }
    }

    /**
     * Example: with keys ["64", "642", "65"], t9LowerBound("64") is 0, and the prefix run ends
     * before "65".
     */
    fun t9LowerBound(key: String): Int = lowerBound(t9Keys, key)

    /** 有序 [keys] 中首个 ≥ [key] 的下标。 */
    private fun lowerBound(keys: List<String>, key: String): Int {
        var lo = 0
        var hi = keys.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (keys[mid] < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** 流式读取 LM：uni / bi / tri / total。 */
    fun loadLm(src: AssetSource) {
        val loadedUni = HashMap<String, Int>()
        val loadedBi = HashMap<String, Map<String, Int>>()
        val loadedTri = HashMap<String, Map<String, Int>>()
        var total = 1.0
        InputStreamReader(src.open("pinyin_lm.json"), Charsets.UTF_8).buffered().use { input ->
            val json = LmJsonStream(input)
            // A repeated section clears its target again. A row key is removed before it is
            // reread, so a later non-object value for that key drops it.
            fun rows(target: MutableMap<String, Map<String, Int>>) {
                target.clear()
                if (!json.isObject()) {
                    json.skip()
                    return
                }
                json.objectFields { key ->
                    target.remove(key)
                    if (json.isObject()) target[key] = compactLmRow(json.counts()) else json.skip()
                }
            }
            json.objectFields { key ->
                when (key) {
                    "bi" -> rows(loadedBi)
                    "tri" -> rows(loadedTri)
                    "uni" -> {
                        loadedUni.clear()
                        if (json.isObject()) loadedUni.putAll(json.counts()) else json.skip()
                    }
                    "total" -> {
                        // total is clamped to at least 1.0, the same rule as freqTotal.
                        total = maxOf(1.0, json.number(1.0))
                    }
                    else -> json.skip()
                }
            }
            // Called after the top-level object is consumed, before the reader closes.
            json.finish()
        }
        uni.putAll(loadedUni)
        // Only one-character tokens are copied, keyed by that character.
        for ((key, count) in loadedUni) if (key.length == 1) uniChar[key[0]] = count
        bi.putAll(loadedBi)
        tri.putAll(loadedTri)
        lmTotal = total
    }

    /** 读取词级二元；资源不存在时返回 null，读取失败时清空并返回异常。 */
    fun loadWordBi(src: AssetSource): Throwable? {
        val input = runCatching { src.open("pinyin_word_bi.bin") }.getOrNull() ?: return null
        return runCatching { readWordBi(input) }.exceptionOrNull()?.also {
            wbIds.clear()
            wbTotal = 0
        }
    }

    /**
     * Layout: a header int, the token count n, the total, then n length-prefixed UTF-8 tokens (id
     * = position) and n big-endian unigram ints. After that, each row has a varint entry count
     * followed by that many (column delta, count) varint pairs.
     */
    private fun readWordBi(input: InputStream) {
        DataInputStream(BufferedInputStream(input, 65536)).use { dis ->
            fun varint(): Int {
                var shift = 0
                var r = 0
                while (true) {
                    val b = dis.readUnsignedByte()
                    r = r or ((b and 0x7f) shl shift)
                    if (b and 0x80 == 0) return r
                    shift += 7
                }
            }
            // 文件头魔数 "WBI1"
            check(dis.readInt() == 0x57424931) { "pinyin_word_bi.bin 格式不认识" }
            val n = dis.readInt()
            val total = dis.readInt()
            wbIds.clear()
            for (i in 0 until n) {
                // Each token is prefixed by an unsigned 16-bit byte length.
                val b = ByteArray(dis.readUnsignedShort())
                dis.readFully(b)
                wbIds[String(b, Charsets.UTF_8)] = i
            }
            val u = IntArray(n) { dis.readInt() }
            val start = IntArray(n + 1)
            val rowTotal = IntArray(n)
            // Starts at 2^20 slots and grows to the larger of double the size or the exact need.
            var cols = IntArray(1 shl 20)
            var counts = IntArray(1 shl 20)
            var k = 0
            for (i in 0 until n) {
                start[i] = k
                val m = varint()
                if (k + m > cols.size) {
                    val cap = maxOf(cols.size * 2, k + m)
                    cols = cols.copyOf(cap)
                    counts = counts.copyOf(cap)
                }
                // 列号按差分编码
                var wid = 0
                var sum = 0
                for (j in 0 until m) {
                    // Column ids are stored as gaps from the previous one, e.g. deltas 3, 2, 5
                    // give columns 3, 5, 10.
                    wid += varint()
                    val c = varint()
                    cols[k] = wid
                    counts[k] = c
                    sum += c
                    k++
                }
                rowTotal[i] = sum
            }
            // Closes the last row so row i always ends at start[i + 1].
            start[n] = k
            wbUni = u
            wbRowStart = start
            // Trims the growth slack so the arrays hold exactly k entries.
            wbCols = cols.copyOf(k)
            wbCounts = counts.copyOf(k)
            wbRowTotal = rowTotal
            wbTotal = total
        }
    }

    /**
     * Syllables containing any non-keypad character are left out.
     */
    private fun buildSylByDigits() {
        for (s in syllables) {
            val d = lettersToDigits(s)
            if (d.isNotEmpty()) sylByDigits.getOrPut(d) { ArrayList() }.add(s)
        }
    }

    /** 由词库 2–6 音节词生成首字母缩写，并入 [abbr]（已有条目在前）。 */
    fun buildAbbrFromWords(freqOf: (String) -> Int) {
        val extra = HashMap<String, MutableList<String>>()
        for ((py, list) in words) {
            val segs = segmentByTable(py)
            if (segs.size !in 2..6 || segs.sumOf { it.length } != py.length) continue
            val key = buildString { for (s in segs) append(s[0]) }
            for (w in list) {
                // Only words with one character per syllable are taken, so multi-reading
                // mismatches are excluded.
                if (w.length == segs.size) extra.getOrPut(key) { ArrayList() }.add(w)
            }
        }
        for ((key, list) in extra) {
            val merged = LinkedHashSet(abbr[key] ?: emptyList())
            merged += list.sortedByDescending(freqOf)
            abbr[key] = merged.toList()
        }
    }

    /** 按音节表最长匹配（≤6 字母）切分；切不下去时返回已切出的部分。 */
    private fun segmentByTable(py: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < py.length) {
            var matched = ""
            for (j in minOf(py.length, i + 6) downTo i + 1) {
                val sub = py.substring(i, j)
                if (sub in syllables) {
                    matched = sub
                    break
                }
            }
            if (matched.isEmpty()) return out
            out.add(matched)
            i += matched.length
        }
        return out
    }

    /**
     * Holder for hot-word data; this class creates only the empty instance that hot starts with.
     */
    class HotDelta(
        val pairs: List<Pair<String, String>>,
        val entries: List<DomainWord>,
        val words: Set<String>,
        val sylls: Map<String, List<String>>,
        val abbrLetters: Map<String, List<String>>,
        val abbrByDigits: Map<String, List<String>>,
    )

    companion object {
        /**
         * Standard phone keypad letters; digits 0 and 1 carry none.
         */
        val DIGIT_TO_LETTERS: Map<Char, String> = mapOf(
            '2' to "abc",
            '3' to "def",
            '4' to "ghi",
            '5' to "jkl",
            '6' to "mno",
            '7' to "pqrs",
            '8' to "tuv",
            '9' to "wxyz",
        )

        /**
         * Inverse of DIGIT_TO_LETTERS: each lowercase letter maps to its key.
         */
        private val LETTER_TO_DIGIT: Map<Char, Char> =
            DIGIT_TO_LETTERS.flatMap { (d, ls) -> ls.map { it to d } }.toMap()

        /** 字母串 → T9 数字串；含非小写字母时返回空串。 */
        fun lettersToDigits(letters: String): String {
            val sb = StringBuilder(letters.length)
            for (ch in letters) sb.append(LETTER_TO_DIGIT[ch] ?: return "")
            return sb.toString()
        }

        /** 字在读音 [reading] 下的常用度：当前词库的单字计数，主读音不是它时 ×0.05。 */
        fun readingRank(ch: Char, reading: String): Double {
            val d = PinyinEngine.data
            val base = (d.uni[ch.toString()] ?: 0).toDouble()
            val own = d.charToSyl[ch]
            return if (own != null && own != reading) base * 0.05 else base
        }
    }
}
