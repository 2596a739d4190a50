package com.sellatro.app.ime.panel

import android.content.Context
import android.util.Log
import com.sellatro.app.store.CloudBigramStore
import com.sellatro.app.store.CodeMruStore
import com.sellatro.app.store.DictUpdater
import com.sellatro.app.store.DictatedWordStore
import com.sellatro.app.store.FuzzyPref
import com.sellatro.app.store.KeyboardLearningStore
import com.sellatro.app.store.KeyboardPairStore
import com.sellatro.app.store.LocalLearningPref
import java.util.concurrent.ConcurrentHashMap

object PinyinEngine {
    @Volatile private var coreLoaded = false

    // 每次清槽递增，槽里记下的 gen 不同即作废
    @Volatile private var dpGen = 0

    @Volatile internal var t9SentLmOff = false

    private var data = PinyinData()

    // T9 DP 快照槽，gen 失效见 [clearDpSlots]
    private val dpSlots = ConcurrentHashMap<String, T9DpSlot>()

    @Volatile internal var t9NgramOn = true

    // n-gram 格子：code/prev 为输入码与前文，gen/dataId 用于判断是否失效
    private class NgLattice(
        val code: String,
        val prev: String,
        val gen: Int,
        val dataId: Int,
        val layers: List<ArrayList<T9DpState>>,
    )

    private val ngLattices = ConcurrentHashMap<String, NgLattice>()

    @Volatile private var d14PoolDpW = 0.05
    @Volatile private var k26PoolDpW = 0.25
    @Volatile private var sentPoolPos = 0.5
    @Volatile private var sentPoolUnion = 4
    @Volatile private var t9LmMargin = 0.7

    private val fullWordMemo = HashMap<String, List<String>>()

    var contextWordFocus: String = ""; private set

    // 上下文学习样例最后用的码（按访问序 LRU，最多 2000 条）
    private val ctxCodeLast = object : LinkedHashMap<String, String>(256, 0.75f, true) {
        // Evicts the least recently accessed entry once size passes 2000, since reads also refresh
        // order.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 2000
    }

    @Volatile private var residentialExtra: Map<String, List<String>> = emptyMap()

    // 品牌词
    @Volatile private var brandWords: Set<String> = emptySet()

    // 常见品牌词
    @Volatile private var commonBrandWords: Set<String> = emptySet()

    private val codeSel = HashMap<String, HashMap<String, CodeSel>>()

    private fun domainPrior(w: DomainWord): Double = if (w.topPinned) 7.5 else 6.0

    /**
     * Unpinned words get at least 60, e.g. curated frequency 20 gives 60.
     */
    private fun domainFreq(w: DomainWord): Int =
        if (w.topPinned) 5000 else maxOf(curatedFreq(w.text), 60)

    private fun abbrExactLenBonus(keyLen: Int): Double = when {
        keyLen >= 4 -> 5.0
        keyLen == 3 -> 4.0
        else -> 2.0
    }

    private fun clearDpSlots() {
        // The gen is bumped before clearing, so a slot written meanwhile under the old gen still
        // counts as stale.
        dpGen++
        dpSlots.clear()
    }

    private fun cached(key: String): List<PyCandidate>? = synchronized(cache) { cache[key] }

    private fun memo(key: String, v: List<PyCandidate>) {
        synchronized(cache) { cache[key] = v }
    }

    fun load(ctx: Context) {
        load(DictUpdater.source(ctx))
        setFuzzyPairs(FuzzyPref.get(ctx))
        // Learned data is restored only when local learning is enabled, under its lock.
        synchronized(LocalLearningPref.lock) {
            if (LocalLearningPref.enabled(ctx)) {
                restoreSelections(KeyboardLearningStore.load(ctx))
                restoreCodeMru(CodeMruStore.load(ctx))
                restorePairs(KeyboardPairStore.load(ctx))
                restoreDictated(DictatedWordStore.load(ctx))
                restoreDictatedPairs(DictatedWordStore.loadPairs(ctx))
                CloudBigramStore.let { restoreCloudBigrams(it.loadBi(ctx), it.loadWordNext(ctx)) }
            }
        }
    }

    @Synchronized
    fun load(src: AssetSource) {
        // Returns early once loaded; coreLoaded is set only after all three steps succeed, so a
        // failure leaves it false and a later call retries.
        if (coreLoaded) return
        val t0 = System.currentTimeMillis()
        runCatching {
            data.loadCore(src)
            data.buildAbbrFromWords { freqOf(it) }
            data.buildHotByKey(::freqOf)
            coreLoaded = true
            Log.i(
                "PinyinEngine",
                "核心表就绪 ${System.currentTimeMillis() - t0}ms 词=${data.words.size} 简拼=${data.abbr.size}"
            )
        }.exceptionOrNull()?.let { Log.e("PinyinEngine", "核心词库加载失败", it) }
    }

    // 热词缺键时按 T9 码反查读音重建索引，同词取频率最高的读音
    private fun rekeyHotByT9() {
        val want = data.hotMissingWords().toHashSet()
        // Nothing is re-indexed when no hot word lacks a key.
        if (want.isEmpty()) return
        val byT9 = HashMap<String, Pair<String, Int>>()
        for ((code, list) in data.t9Fast) {
            for (e in list) {
                if (e.word !in want) continue
                val cur = byT9[e.word]
                // Keeps the highest-frequency reading per word; on equal frequency the first one
                // seen stays.
                if (cur != null && cur.second >= e.freq) continue
                readingsFor(e.word, code)?.let { byT9[e.word] = it.joinToString("") to e.freq }
            }
        }
        // Words with no T9 match fall back to their primary key.
        data.indexHotByPy { w -> byT9[w]?.first ?: data.primaryKey(w) }
    }
}
