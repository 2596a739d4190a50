package com.sellatro.app.ime.panel

import android.util.Log
import com.sellatro.app.learn.RankContract
import com.sellatro.app.learn.RankEvidence
import com.sellatro.app.learn.RankFeatures

object PinyinEngine {

    @Volatile private var lastShadow: ShadowRanking? = null

    internal var data = PinyinData()

    private val selectionFreq = HashMap<String, Int>()

    @Volatile private var dictated: Map<String, Int> = emptyMap()

    @Volatile private var personalWordsLast: List<String> = emptyList()

    @Volatile private var personalStrongLast: Map<String, Int> = emptyMap()

    @Volatile private var lastBaselines: List<Pair<String, Double>> = emptyList()

    private val codeSel = HashMap<String, HashMap<String, CodeSel>>()

    class InputSession(
        val focusToken: String,
        val sensitive: Boolean,
        val revision: Long
    ) {
        companion object {
            /**
             * This defaults to sensitive, so the rank model stays off until a real session is set.
             */
            val UNKNOWN = InputSession("", sensitive = true, revision = 0)
        }
    }

    /**
     * 模型打分的一次结果：delta 为各候选的加分（模型为零时为 null），features 为各候选的特征。
     */
    private class ModelPass(
        val delta: Map<String, Double>?,
        val features: Map<String, DoubleArray>
    )

    /** 模型只重排前 MAX 个候选。 */
    private const val MAX = 32

    /** 把模型加分叠到未固定的候选上，并只在这些位置之间重新排序。 */
    private fun applyDelta(
        keys: MutableList<String>,
        score: MutableMap<String, Double>,
        order: Map<String, Int>,
        delta: Map<String, Double>,
        pinned: Set<String>
    ) {
        val n = minOf(keys.size, MAX)
        val movable = (0 until n).filter { keys[it] !in pinned }.map { keys[it] }
        for (k in movable) {
            val d = delta[k] ?: continue
            score[k] = (score[k] ?: 0.0) + d
        }
        val reordered = movable.sortedWith(
            compareByDescending<String> { score[it] }.thenBy { order[it] }
        )
        var idx = 0
        for (i in 0 until n) {
            if (keys[i] in pinned) continue
            // Pinned candidates keep their slots and only the movable ones are reshuffled into the
            // free slots. For example, with [A, B, C], B pinned and C scoring above A after the
            // delta, the result is [C, B, A].
            keys[i] = reordered[idx++]
        }
    }

    /** 不得被模型挪位的候选：词典命中、选过、口述过、本输入码下人工选过，或精选词频够高。 */
    private fun rankPinned(keys: List<String>, best: Map<String, PoolItem>, inputKey: String): Set<String> {
        val n = minOf(keys.size, MAX)
        val sessionManual = if (inputKey.isEmpty()) {
            null
        } else {
            // The key set is copied under the lock so later checks do not read codeSel unguarded.
            // An empty input key skips this signal.
            synchronized(codeSel) { codeSel[inputKey]?.keys?.toSet() }
        }
        val pinned = HashSet<String>()
        for (i in 0 until n) {
            val k = keys[i]
            val isGoodPool = best[k]?.dictionaryHit == true
            val hasCorrectSignal = isGoodPool ||
                (selectionFreq[k] ?: 0) > 0 ||
                dictated.containsKey(k) ||
                sessionManual?.contains(k) == true ||
                // 精选词频达到阈值的词保持原位。
                (curatedFreq(k) >= 1_000_000)
            if (hasCorrectSignal) {
                pinned.add(k)
            }
        }
        return pinned
    }

    /** 把前 40 个候选中的变体词移到这一段的末尾，其余保持原有相对顺序。 */
    private fun sinkVariants(keys: MutableList<String>, score: Map<String, Double>, order: Map<String, Int>) {
        val n = minOf(keys.size, 40)
        // The sublist is a live view, so clearing and refilling it edits the first 40 entries of
        // keys in place. Entries past 40 are untouched.
        val head = keys.subList(0, n)
        val variants = variantKeys(head)
        if (variants.isEmpty()) return
        val variantOnes = head.filter { it in variants }
        val rest = head.filter { it !in variants }
        head.clear()
        head.addAll(rest + variantOnes)
    }

    @Volatile private var rankEvidence: RankEvidence = RankEvidence.EMPTY

    @Volatile private var inputSession: InputSession = InputSession.UNKNOWN

    fun setRankEvidence(evidence: RankEvidence) {
        rankEvidence = evidence
        // Cached results depend on the evidence, so they must be rebuilt.
        synchronized(cache) { cache.clear() }
    }

    internal fun currentRankEvidence(): RankEvidence = rankEvidence

    fun setInputSession(session: InputSession) {
        inputSession = session
        // Cached results depend on the session, including whether it is sensitive.
        synchronized(cache) { cache.clear() }
    }

    internal fun currentInputSession(): InputSession = inputSession

    /** 测试用：按给定时间取该文本的上下文快照。 */
    internal fun contextSnapshotForTest(
        text: String,
        now: Long = System.currentTimeMillis()
    ): RankFeatures.ContextSnapshot? =
        contextSnapshotOf(text, now)

    /** 该文本当前是否有可用的上下文快照。 */
    fun hasContextEvidence(text: String): Boolean =
        contextSnapshotOf(text, System.currentTimeMillis()) != null

    /** 公共词频；没有或不为正时为 null。 */
    private fun publicWordCount(word: String): Long? =
        data.wordFreq[word]?.takeIf { it > 0 }?.toLong()

    /** 是否在公共词频表中。 */
    fun isKnownWord(text: String): Boolean = text in data.wordFreq

    /** 按连续汉字切段，去重后返回。 */
    internal fun hanSegmentsOf(word: String): List<String> {
        val segs = ArrayList<String>()
        val cur = StringBuilder()
        for (c in word) {
            // Only the U+4E00 to U+9FFF block counts as Han. Any other character ends the current
            // segment, so "中文a中文" yields ["中文"] after distinct.
            if (c in '\u4E00'..'\u9FFF') cur.append(c) else {
                if (cur.isNotEmpty()) { segs.add(cur.toString()); cur.setLength(0) }
            }
        }
        if (cur.isNotEmpty()) segs.add(cur.toString())
        return segs.distinct()
    }

    /** 一个汉字段的读音组合（逐字读音拼接，最多 4 个）；空、超过 8 字或有字无读音时为空。 */
    internal fun pinyinCandidatesOf(word: String): List<String> {
        if (word.isEmpty() || word.length > 8) return emptyList()
        var cands = listOf("")
        for (ch in word) {
            // A single character with no reading makes the whole segment unsearchable.
            val rs = data.charReadings[ch] ?: return emptyList()
            // The cap is applied after every character. For example, three characters with two
            // readings each would give 8 combinations, but only the first 4 are kept.
            cands = cands.flatMap { p -> rs.map { p + it } }.take(4)
        }
        return cands.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * 装载个人词：按汉字段建立拼音索引；强学习词的段另记频次并建立简拼索引；装载后清缓存。
     */
    fun setPersonalWords(words: Collection<String>, strong: Map<String, Int> = emptyMap()) {
        personalWordsLast = words.toList()
        personalStrongLast = strong
        val pairs = ArrayList<Pair<String, String>>(words.size * 2)
        val strongSegs = HashMap<String, Int>()
        val abbrPairs = ArrayList<Pair<String, String>>()
        for (w in words) {
            val f = strong[w]
            for (seg in hanSegmentsOf(w)) {
                for (py in pinyinCandidatesOf(seg)) pairs.add(seg to py)
                // 同段多词取最高频。
                if (f != null) {
                    strongSegs[seg] = maxOf(strongSegs[seg] ?: 0, f)
                    // 强学习词的段补首字母简拼索引。
                    for (ab in abbrKeysOfWord(seg)) abbrPairs.add(seg to ab)
                }
            }
        }
        data.setPersonalEntries(pairs, strongSegs, abbrPairs)
        // Cached rankings were built from the old personal index and must be dropped after the
        // swap.
        synchronized(cache) { cache.clear() }
        Log.i(
            "PinyinEngine",
            "个人词已装载 ${words.size} 条（强 ${strongSegs.size}），拼音索引 ${pairs.size} 条，简拼 ${abbrPairs.size} 条"
        )
    }

    /** 一个词能被哪些首字母简拼寻到——逐汉字读音的首字母组合（各字多音字全铺），截顶防爆。 */
    private fun abbrKeysOfWord(word: String): List<String> {
        if (word.length !in 2..8) return emptyList()
        var keys = listOf("")
        for (ch in word) {
            val rs = data.charReadings[ch] ?: return emptyList()
            // Only first letters are used, so readings that share an initial collapse into one
            // key.
            val firsts = rs.map { it[0] }.distinct()
            keys = keys.flatMap { p -> firsts.map { p + it } }.take(4)
        }
        return keys
    }

    /** 强学习词的先验分：简拼且不足 3 字时为 4.2，否则为 14.0。 */
    private fun personalStrongPrior(word: String, abbr: Boolean): Double =
        if (abbr && word.length < 3) 4.2 else 14.0

    /** 一个汉字的全部读音。 */
    internal fun readingsOfCharForTest(ch: Char): List<String> = data.charReadings[ch] ?: emptyList()

    /** 按输入码取一段文字的读音。 */
    internal fun readingsForTest(w: String, code: String): List<String> = readingsFor(w, code)

    /** 拼音索引中的个人词条数。 */
    internal fun personalWordCount(): Int = data.personalByPy.values.sumOf { it.size }

    @Volatile private var rankModel: RankContract.Parameters? = null

    @Volatile private var shadowMode = false

    fun setRankModel(model: RankContract.Parameters?) {
        rankModel = model
        synchronized(cache) { cache.clear() }
    }

    internal fun currentRankModel(): RankContract.Parameters? = rankModel

    /**
     * 对前 MAX 个候选提取特征并用排序模型打分；没有布局或模型、候选不足、会话敏感或打分出错时返回 null。
     */
    private fun rankModelDelta(
        keys: List<String>,
        best: Map<String, PoolItem>,
        score: Map<String, Double>,
        order: Map<String, Int>,
        fullLen: Int,
        layout: RankContract.Layout?,
        inputKey: String
    ): ModelPass? {
        if (layout == null) return null
        val model = this.rankModel ?: return null
        val n = minOf(keys.size, MAX)
        if (n <= 1) return null
        val session = inputSession
        // Sensitive sessions never get model scoring.
        if (session.sensitive) return null
        val sessionId = "${session.focusToken}#${session.revision}#$inputKey"
        val delta = HashMap<String, Double>(n)
        val features = LinkedHashMap<String, DoubleArray>(n)
        val baselines = ArrayList<Pair<String, Double>>(n)
        val now = System.currentTimeMillis()
        try {
            for (i in 0 until n) {
                val k = keys[i]
                // A single candidate missing from the pool cancels the whole pass, not just that
                // candidate.
                val item = best[k] ?: return null
                val baseline = score[k] ?: 0.0
                val result = rankFeatures(item, baseline, fullLen, now, i, inputKey, layout, sessionId)
                // Ineligible candidates get no delta, so applyDelta leaves their score unchanged
                // but still re-sorts them among the movable slots.
                if (!result.eligible) continue
                features[k] = result.features
                baselines.add(k to (score[k] ?: 0.0))
                delta[k] = RankContract.score(result.features, model, layout)
            }
        } catch (t: Throwable) {
            Log.w("PinyinEngine", "排序模型算分失败，本次退回原排序", t)
            return null
        }
        // Each successful pass drops the previous shadow record, so a stale one cannot match a
        // newer input key.
        lastShadow = null
        lastBaselines = baselines
        // A zero model still returns features, so callers can record them without reordering
        // anything.
        return ModelPass(if (model.isZero()) null else delta, features)
    }

    /** 影子模式开关，切换时清缓存。 */
    fun setShadowMode(on: Boolean) {
        shadowMode = on
        synchronized(cache) { cache.clear() }
    }

    internal fun isShadowMode(): Boolean = shadowMode

    /** 取输入码与 buffer 一致的最近一次影子记录。 */
    fun shadowRanking(buffer: String, t9: Boolean): ShadowRanking? =
        lastShadow?.takeIf { it.inputKey == normalizeInputKey(buffer, t9) }
}
