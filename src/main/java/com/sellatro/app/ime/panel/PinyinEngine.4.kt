package com.sellatro.app.ime.panel

import android.util.Log
import com.sellatro.app.store.HotWordUpdater
import java.util.Collections
import java.util.IdentityHashMap

object PinyinEngine {

    @Volatile
    private var hotFuzzyByDigits: HotFuzzyIndex? = null

    /** 热词包中不予合并的词。 */
    private val HOT_DELTA_DENY = setOf(
        "\u8212\u5ba2", "\u97e9\u78ca", "\u9006\u6218", "\u6885\u5a77",
        "\u5373\u68a6", "\u9edb\u73c2", "\u661f\u613f", "\u9ad8\u68b5",
    )

    internal var data = PinyinData()

    /** User-selection frequencies by candidate text. */
    private val selectionFreq = HashMap<String, Int>()

    private var fuzzyPairs: Set<String> = emptySet()

    /** 热词模糊音数字键索引，按生成时的热词与模糊配置缓存。 */
    private class HotFuzzyIndex(
        val hot: PinyinData.HotDelta,
        val fuzzy: Set<String>,
        val byDigits: Map<String, List<String>>,
    )

    /** 运行期热词追加：过滤拒收词后与已有热词合并去重，重建拼音/数字域索引，清空候选缓存。 */
    @Synchronized
    fun applyHotDelta(json: String) {
        val list = HotWordUpdater.parse(json) ?: return
        val parsed = list.filter { it.first !in HOT_DELTA_DENY }
        if (parsed.isEmpty()) return
        val old = data.hot
        val seen = HashSet<Pair<String, String>>()
        // Old pairs come first, so existing hot words keep their order; a repeated (word, pinyin)
        // pair keeps only its first occurrence.
        val pairs = (old.pairs + parsed).filter { seen.add(it) }
        val entries = pairs.map { DomainWord(it.first, false) }
        // Identity set: a domain entry that equals an old hot entry but is a different object is
        // not removed.
        val oldIds = Collections.newSetFromMap(IdentityHashMap<DomainWord, Boolean>()).apply {
            addAll(old.entries)
        }

        // 先移除旧热词条目（按身份比较），再按新顺序追加全部热词条目
        fun rebuild(
            src: HashMap<String, List<DomainWord>>,
            key: (String) -> String,
        ): HashMap<String, List<DomainWord>> {
            // Works on a copy, so the live map is not changed until the new one is assigned below.
            val m = HashMap<String, List<DomainWord>>(src)
            for ((_, py) in old.pairs) {
                val k = key(py)
                val l = m[k] ?: continue
                val kept = l.filter { it !in oldIds }
                if (kept.isEmpty()) m.remove(k) else m[k] = kept
            }
            val fresh = HashSet<String>()
            for ((i, wp) in pairs.withIndex()) {
                val k = key(wp.second)
                // Pairs whose key is empty are not indexed. The cast below only works because the
                // first write for each key stores an ArrayList.
                if (k.isEmpty()) continue
                // 每个键首次写入时复制为可变表，之后直接追加
                (if (fresh.add(k)) ArrayList<DomainWord>(m[k] ?: emptyList()).also { m[k] = it }
                else m.getValue(k) as MutableList<DomainWord>) += entries[i]
            }
            return m
        }

        val byPy = rebuild(data.domainByPy) { it }
        val byDigits = rebuild(data.domainByDigits) { PinyinData.lettersToDigits(it) }
        // The cache is cleared only after all three fields are replaced, so candidates built from
        // the old indexes are dropped.
        data.hot = buildHotDelta(pairs, entries)
        data.domainByPy = byPy
        data.domainByDigits = byDigits
        synchronized(cache) { cache.clear() }
        Log.i("PinyinEngine", "热词包已应用 ${parsed.size} 条（累计 ${pairs.size}）")
    }

    /** 由热词对构建音节切分、首字母缩写及其数字键索引。 */
    private fun buildHotDelta(
        pairs: List<Pair<String, String>>,
        entries: List<DomainWord>,
    ): PinyinData.HotDelta {
        val sylls = HashMap<String, List<String>>()
        val letters = HashMap<String, MutableList<String>>()
        val digits = HashMap<String, MutableList<String>>()
        for ((word, py) in pairs) {
            if (word.length < 3) continue
            val s = segmentWord(py, word)
            // 仅收录能完整切成两个以上已知音节的词
            if (s.size < 2 || s.joinToString("") != py) continue
            if (!s.all { it in data.syllables }) continue
            sylls[word] = s
            // 全缩写（每音节首字母）与混合缩写（首音节全拼 + 其余首字母）
            val abbr = s.joinToString("") { it.take(1) }
            // Example: syllables [zhong, guo, ren] give abbr "zgr" and mixed "zhonggr".
            val mixed = s[0] + s.drop(1).joinToString("") { it.take(1) }
            for (k in listOf(abbr, mixed)) {
                letters.getOrPut(k) { ArrayList() }.let { if (word !in it) it.add(word) }
                digits.getOrPut(PinyinData.lettersToDigits(k)) { ArrayList() }
                    .let { if (word !in it) it.add(word) }
            }
        }
        return PinyinData.HotDelta(pairs, entries, pairs.mapTo(HashSet()) { it.first },
            sylls, letters, digits)
    }

    /** 按词长与字表切分词的拼音；贪心切分不吻合时回溯搜索，均失败则退回贪心结果。 */
    private fun segmentWord(py: String, word: String): List<String> {
        val greedy = segment(py)
        if (greedy.size == word.length &&
            greedy.all { it in data.syllables } &&
            greedy.indices.all { data.chars[greedy[it]]?.contains(word[it]) == true }
        ) return greedy
        val acc = ArrayList<String>()

        fun go(pos: Int, withChars: Boolean): Boolean {
            // A split succeeds only if it uses exactly one syllable per character of the word.
            if (pos == py.length) return acc.size == word.length
            if (acc.size >= word.length) return false
            for (l in minOf(6, py.length - pos) downTo 1) {
                val syl = py.substring(pos, pos + l)
                if (syl !in data.syllables) continue
                // 要求该音节的字表含词中对应的字
                if (withChars && data.chars[syl]?.contains(word[acc.size]) != true) continue
                acc.add(syl)
                if (go(pos + l, withChars)) return true
                acc.removeAt(acc.size - 1)
            }
            return false
        }

        // The first pass requires each syllable's character list to hold the matching character.
        // The second pass drops that rule.
        if (go(0, true)) return acc
        acc.clear()
        return if (go(0, false)) acc else greedy
    }

    /** 完整音节分段（单次 DP），取音节数最少的切分；无法完整切分或过长时返回空表。 */
    private fun segmentComplete(full: String): List<String> {
        val n = full.length
        // Input over 40 characters is not segmented. best[i] is the fewest syllables covering the
        // first i characters, or -1 if that prefix cannot be covered.
        if (n == 0 || n > 40) return emptyList()
        val best = IntArray(n + 1) { -1 }
        val from = IntArray(n + 1) { -1 }
        best[0] = 0
        for (i in 0 until n) {
            if (best[i] < 0) continue
            // Tries syllables of up to 6 letters. Example: "xian" can be "xi"+"an" or "xian"; if
            // "xian" is a known syllable, it wins with one syllable.
            for (l in minOf(6, n - i) downTo 1) {
                if (full.substring(i, i + l) in data.syllables &&
                    (best[i + l] < 0 || best[i] + 1 < best[i + l])
                ) {
                    best[i + l] = best[i] + 1
                    from[i + l] = i
                }
            }
        }
        if (best[n] < 0) return emptyList()
        val out = ArrayList<String>()
        var e = n
        while (e > 0) {
            out.add(0, full.substring(from[e], e))
            e = from[e]
        }
        return out
    }

    /** 把完整覆盖输入的热词候选前移到第一个"强"候选之后；返回是否有移动。 */
    private fun promoteHotDelta(
        list: MutableList<PyCandidate>,
        hot: PinyinData.HotDelta,
        inputLen: Int,
        fullHits: Collection<String>,
        abbrHits: Collection<String>?,
        abbrFloor: Int,
        eligible: (String) -> Boolean = { true },
        marked: (String) -> Boolean,
    ): Boolean {
        var moved = false
        // Starts at 1, so the top candidate is never moved. Removing at i and inserting before it
        // leaves later indexes unchanged, so the scan can go on.
        for (i in 1 until list.size) {
            val c = list[i]
            if (c.text !in hot.words || c.consume < inputLen || !eligible(c.text)) continue
            val abbr = abbrHits != null && c.text in abbrHits
            val comp = abbr || c.text in fullHits
            // Hot words that fully match the input or its abbreviation only yield to complete
            // candidates with frequency of at least 50. Other hot words yield to any complete
            // candidate with frequency of at least 1.
            val minOv = if (comp) 50 else 1
            // Abbreviation hits are never placed above abbrFloor.
            var at = if (abbr) abbrFloor else 0
            while (at < i) {
                val o = list[at]
                // 已标记、热词、用户选过或高频的完整候选不被越过
                val strong = marked(o.text) ||
                    o.text in hot.words ||
                    (selectionFreq[o.text] ?: 0) > 0 ||
                    (o.consume >= inputLen &&
                        maxOf(freqOf(o.text), data.hotFreq[o.text] ?: 0) >= minOv)
                if (!strong) break
                at++
            }
            if (at < i) {
                list.removeAt(i)
                list.add(at, c)
                moved = true
            }
        }
        return moved
    }

    /** 首位是未标记、未选过的缩写命中词时，把第一个可靠的非热词完整候选提到首位。 */
    private fun yieldHotAbbrTop(
        list: MutableList<PyCandidate>,
        hot: PinyinData.HotDelta,
        inputLen: Int,
        abbrHits: List<String>?,
        marked: (String) -> Boolean,
    ): Boolean {
        if (abbrHits == null || list.size < 2) return false
        val top = list[0].text
        if (top !in abbrHits || marked(top) || (selectionFreq[top] ?: 0) > 0) return false
        val j = list.indexOfFirst { c ->
            c.text !in hot.words && c.consume >= inputLen &&
                (marked(c.text) ||
                    (selectionFreq[c.text] ?: 0) > 0 ||
                    maxOf(freqOf(c.text), data.hotFreq[c.text] ?: 0) >= 50)
        }
        // -1 means no reliable candidate was found. 0 means the top is already one, so nothing
        // moves.
        if (j <= 0) return false
        list.add(0, list.removeAt(j))
        return true
    }

    /** 按模糊音数字键查热词；索引在热词或模糊配置变化时重建。 */
    private fun hotFuzzyDigitsAt(seq: String): List<String>? {
        val hot = data.hot
        val fuzzy = fuzzyPairs
        // Returns null without building the index when there is no fuzzy config or no segmented
        // hot word.
        if (fuzzy.isEmpty() || hot.sylls.isEmpty()) return null
        // The cached index is reused only while data.hot is the same object and the fuzzy set is
        // equal. Applying a hot delta therefore forces a rebuild.
        hotFuzzyByDigits?.takeIf { it.hot === hot && it.fuzzy == fuzzy }?.let { return it.byDigits[seq] }
        val m = HashMap<String, MutableList<String>>()
        for ((w, sylls) in hot.sylls) {
            val own = PinyinData.lettersToDigits(sylls.joinToString(""))
            for (k in fuzzyKeysOf(sylls.joinToString(""), sylls)) {
                val code = PinyinData.lettersToDigits(k)
                // 与原拼音同数字键的不另建
                if (code == own) continue
                m.getOrPut(code) { ArrayList() }.let { if (w !in it) it.add(w) }
            }
        }
        hotFuzzyByDigits = HotFuzzyIndex(hot, fuzzy, m)
        return m[seq]
    }
}
