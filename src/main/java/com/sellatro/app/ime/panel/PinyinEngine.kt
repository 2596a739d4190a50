package com.sellatro.app.ime.panel

import com.sellatro.app.learn.RankEvidence
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.exp

/**
 * 全拼 / 双拼 / T9 候选引擎。
 */
object PinyinEngine {

    class InputSession(
        val focusToken: String,
        val sensitive: Boolean,
        val revision: Long,
    ) {
        companion object {
            /**
             * The fallback session counts as sensitive, with revision 0.
             */
            val UNKNOWN = InputSession("", true, 0L)
        }
    }

    /** 以下缓存均为访问序 LRU，超出上限即淘汰最久未用项。 */
    private val cache = object : LinkedHashMap<String, List<PyCandidate>>(24, 0.75f, true) {
        // With access order, get() also moves the entry, so even reads change the map and shared
        // use across threads needs outside locking. Initial capacity 24 at load 0.75 gives a
        // resize threshold of 18, above the 16-entry cap, so the table never rehashes.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<PyCandidate>>) = size > 16
    }
    private val t9BeamCache = object : LinkedHashMap<String, List<T9Beam>>(24, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<T9Beam>>) = size > 16
    }
    /**
     * Here 256 × 0.75 = 192 is below the 4096 cap, so this table rehashes as it grows.
     */
    private val t9DpWordCache = object : LinkedHashMap<String, List<String>>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>) = size > 4096
    }
    private val dpCache = object : LinkedHashMap<String, T9DpResult>(24, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, T9DpResult>) = size > 16
    }
    /**
     * Unlike the LRU maps, this one takes concurrent access without outside locking and has no
     * size cap.
     */
    private val dpSlots = ConcurrentHashMap<String, T9DpSlot>()
    @Volatile private var t9NgramOn = true
    /**
     * Replace the whole map so readers only ever see a complete snapshot.
     */
    @Volatile private var readingShare: Map<String, Map<String, Double>> = emptyMap()
    private val ctxRankCache = object : LinkedHashMap<String, Map<String, Int>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Map<String, Int>>) = size > 1024
    }

    private var fuzzyPairs: Set<String> = emptySet()

    /** T9 键盘上各数字键的相邻键（下标为键值，0/1 无相邻字母键）。 */
    private val T9_NEIGHBORS = arrayOf("", "", "35", "26", "57", "2468", "359", "48", "579", "68")
    /** T9 相邻键模糊字符的权重缩放（e^-3）。 */
    internal val T9_FUZZY_CHAR_SCALE = exp(-3.0)
    private val dual14DpCache = object : LinkedHashMap<String, List<T9SentenceAlt>>(64, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, List<T9SentenceAlt>>?) = size > 64
    }
    private val dual14ExactCache = object : LinkedHashMap<String, List<Pair<String, String>>>(256, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, List<Pair<String, String>>>?) = size > 512
    }
    private val singleLetterCache = HashMap<Char, List<Char>>()
    @Volatile private var rankEvidence: RankEvidence = RankEvidence.EMPTY
    @Volatile private var inputSession: InputSession = InputSession.UNKNOWN
    @Volatile private var personalWordsLast: List<String> = emptyList()
    @Volatile private var personalStrongLast: Map<String, Int> = emptyMap()
    @Volatile private var lastBaselines: List<Pair<String, Double>> = emptyList()

    /** 容错纠错参数。 */
    private var typoMinFreq = 300
    private var typoSecondRatio = 30
    private var typoInsMinFreq = 300
    private var typoInsRatio = 30
    private var typoSkipE0 = 50
    private var typoMaxFix = 2

    @Volatile private var lmTail = ""
    @Volatile private var k26LmTop = 5
    @Volatile private var k26LmPenalty = 0.5
    @Volatile private var t9SentLmDpW = 0.5
    @Volatile private var t9SentLmUnion = 2
    @Volatile private var d14NgOn = true
    @Volatile private var k26NgOn = true

}
