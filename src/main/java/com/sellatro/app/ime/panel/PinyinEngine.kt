/*
 * Builds Chinese candidate lists for full pinyin letters, T9 digits and a 14-key double-pinyin
 * code, all from one shared PinyinData held by this singleton. load installs the core tables and
 * must succeed before loadFull adds anything; every candidate entry point returns empty until
 * then. Each input path collects PoolItems from several tables and scores them in rankPool, which
 * may shift them with the learned rank model. A fixed chain of with* reorderings follows, and the
 * result is memoized in the LRU cache. Learned state (selections, per-code picks, word pairs,
 * context word and focus) is shared by all paths, so each setter that changes ranking input clears
 * that cache.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import android.util.Log
import com.sellatro.app.learn.RankContract
import com.sellatro.app.learn.RankEvidence
import com.sellatro.app.learn.RankFeatures
import com.sellatro.app.store.CloudBigramStore
import com.sellatro.app.store.CodeMruRow
import com.sellatro.app.store.CodeMruStore
import com.sellatro.app.store.DictUpdater
import com.sellatro.app.store.DictatedWordStore
import com.sellatro.app.store.FuzzyPref
import com.sellatro.app.store.HotWordUpdater
import com.sellatro.app.store.KeyboardLearningStore
import com.sellatro.app.store.KeyboardPairStore
import com.sellatro.app.store.LocalLearningPref
import java.io.FileInputStream
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Arrays
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * 全拼 / 双拼 / T9 候选引擎。
 */
object PinyinEngine {

    /**
     * Identifies the editor being typed into. focusToken is matched against contextWordFocus
     * before a context word is trusted, and contextSnapshotOf splits it at the first ':' into
     * application and editor ids. sensitive makes rankModelDelta skip the learned model. revision
     * becomes part of the session id and of the context snapshot.
     */
    class InputSession(
        val focusToken: String,
        val sensitive: Boolean,
        val revision: Long,
    ) {
        companion object {
            /**
             * Default until setInputSession is called. The empty focusToken keeps every
             * focus-gated context path off, and sensitive = true keeps the learned rank model from
             * scoring.
             */
            val UNKNOWN = InputSession("", true, 0L)
        }
    }

    /** 以下缓存均为访问序 LRU，超出上限即淘汰最久未用项。 */
    private val cache = object : LinkedHashMap<String, List<PyCandidate>>(24, 0.75f, true) {
        // The third constructor argument true makes iteration follow access order, so
        // removeEldestEntry drops the least recently read entry once a put takes the size past 16.
        // Keys are the 'k|…' and 't|…' strings built in candidates and candidatesT9. Every access
        // holds synchronized(cache), and most setters clear the whole map.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<PyCandidate>>) = size > 16
    }
    /**
     * Beams from t9DecodeUncached, keyed by the digit string exactly as passed, apostrophes
     * included. The same lock also guards the t9DecodeComputes counter.
     */
    private val t9BeamCache = object : LinkedHashMap<String, List<T9Beam>>(24, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<T9Beam>>) = size > 16
    }
    /**
     * t9DpWords results per digit substring. t9SentenceDecode asks for every substring of up to 12
     * digits at every position, which is why the bound here is 4096 rather than 16.
     */
    private val t9DpWordCache = object : LinkedHashMap<String, List<String>>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>) = size > 4096
    }
    /**
     * Finished T9DpResult per decode key (sequence, optional previous text, mode suffix).
     * t9SentenceDecode stores a result only when dpGen did not change while it ran.
     */
    private val dpCache = object : LinkedHashMap<String, T9DpResult>(24, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, T9DpResult>) = size > 16
    }
    /**
     * Lattice of the latest decode per mode, keyed 'n' or 'f' by t9SentenceDecode. A later
     * sequence that extends the stored one reuses its leading layers instead of decoding from
     * scratch.
     */
    private val dpSlots = ConcurrentHashMap<String, T9DpSlot>()
    /**
     * When false, t9SentenceDecode never attaches the n-gram model, and the factory path of
     * t9SentenceNbest returns nothing.
     */
    @Volatile internal var t9NgramOn = true

    /**
     * Char → syllable → share, read from the 's' object of pinyin_reading_share.json. It stays
     * empty when that file is missing or unparsable, and rareReadingPenalty then returns 0 for
     * every char.
     */
    @Volatile private var readingShare: Map<String, Map<String, Double>> = emptyMap()
    /**
     * Previous word → rank of each ctxNext follower (0 = most frequent), built by ctxRank. Empty
     * maps are cached as well, so words without followers are not re-sorted on every lookup.
     */
    private val ctxRankCache = object : LinkedHashMap<String, Map<String, Int>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Map<String, Int>>) = size > 1024
    }

    /**
     * Enabled fuzzy rule keys such as zh, nl or ang. fuzzyVariantsForSyllable checks membership,
     * and the sorted set is part of the full-pinyin cache key.
     */
    private var fuzzyPairs: Set<String> = emptySet()

    /** T9 键盘上各数字键的相邻键（下标为键值，0/1 无相邻字母键）。 */
    private val T9_NEIGHBORS = arrayOf("", "", "35", "26", "57", "2468", "359", "48", "579", "68")
    /** T9 相邻键模糊字符的权重缩放（e^-3）。 */
    internal val T9_FUZZY_CHAR_SCALE = exp(-3.0)
    /**
     * 14-key code → merged sentence alternatives from dual14SentenceScored, at most 64 codes in
     * access order.
     */
    private val dual14DpCache = object : LinkedHashMap<String, List<T9SentenceAlt>>(64, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, List<T9SentenceAlt>>?) = size > 64
    }
    /**
     * 14-key code → (word, reading) rows from dual14Exact. Both 14-key caches are keyed by the
     * code alone.
     */
    private val dual14ExactCache = object : LinkedHashMap<String, List<Pair<String, String>>>(256, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, List<Pair<String, String>>>?) = size > 512
    }
    /**
     * Initial letter → ordered chars from singleLetterChars. It is written only after fullLoaded,
     * so a list built from core-only tables is rebuilt once the full tables arrive.
     */
    private val singleLetterCache = HashMap<Char, List<Char>>()
    /**
     * Per-word learning evidence read by rankFeatures; setRankEvidence replaces it as a whole.
     */
    @Volatile private var rankEvidence: RankEvidence = RankEvidence.EMPTY
    @Volatile private var inputSession: InputSession = InputSession.UNKNOWN
    /**
     * Copy of the last setPersonalWords arguments, kept so loadFull can index the same words again
     * against the full tables.
     */
    @Volatile private var personalWordsLast: List<String> = emptyList()
    @Volatile private var personalStrongLast: Map<String, Int> = emptyMap()
    /**
     * (text, baseline score) pairs of the eligible items from the last rankModelDelta pass,
     * exposed for calibration.
     */
    @Volatile private var lastBaselines: List<Pair<String, Double>> = emptyList()

    /**
     * Thresholds for t9TypoFixes. A word from a variant code must reach typoMinFreq and also
     * typoSecondRatio times the best exact-reading frequency of the typed code; insertion variants
     * use the Ins pair instead. With e0 = 5 a substitution needs at least max(300, 5 × 30) = 300.
     */
    internal var typoMinFreq = 300
    internal var typoSecondRatio = 30
    internal var typoInsMinFreq = 300
    internal var typoInsRatio = 30

    /**
     * typoSkipE0: an exact-reading frequency at or above this on the typed code suppresses all
     * corrections. typoMaxFix caps how many corrections are returned.
     */
    internal var typoSkipE0 = 50
    internal var typoMaxFix = 2

    /**
     * Last 8 chars of the sentence seed, passed to the LM source as context through lmCtx.
     */
    @Volatile private var lmTail = ""
    /** 语音词 Top-N:默认 5 */
    @Volatile internal var k26LmTop = 5
    /** 换词惩罚 penalty:默认 0.5 */
    @Volatile internal var k26LmPenalty = 0.5
    /**
     * Weight of the DP score next to the LM score in withT9SentLm: the winner maximises lm + dp ×
     * t9SentLmDpW.
     */
    @Volatile
    internal var t9SentLmDpW = 0.5

    /**
     * How many factory-path sentences withT9SentLm merges into its group.
     */
    @Volatile
    internal var t9SentLmUnion = 2

  /**
   * Switches for dual14SentenceNgram and k26SentenceNgram; when off, those return empty lists.
   */
  @Volatile internal var d14NgOn: Boolean = true
  @Volatile internal var k26NgOn: Boolean = true

    /**
     * Set only after loadCore, the abbreviation build and the hot index all succeed. A failure
     * leaves it false, so a later load call starts over.
     */
    @Volatile private var coreLoaded = false

    // 每次清槽递增，槽里记下的 gen 不同即作废
    @Volatile private var dpGen = 0

    /**
     * When true, withT9SentLm returns its input unchanged.
     */
    @Volatile internal var t9SentLmOff = false

    /**
     * All dictionary tables. Memo keys in sentenceDecodeFullScored and ngLayers include
     * System.identityHashCode(data), so a different instance misses those memos.
     */
    internal var data = PinyinData()

    // 按 slotKey 缓存的 n-gram 句子格：gen / dataId / lastWordIn 任一不符即作废；
    // 新 code 与缓存 code 互为前缀时复用已有的各层。
    private class NgLattice(
        val code: String,
        val lastWordIn: String,
        val gen: Int,
        val dataId: Int,
        val layers: List<ArrayList<T9DpState>>,
    )
    /**
     * Lattices keyed 'd14' and 'k26', one per layout.
     */
    private val ngLattices = ConcurrentHashMap<String, NgLattice>()

    /**
     * Sentence-pool weights. d14PoolDpW and k26PoolDpW multiply each sentence's DP score in
     * SentPool.prior, sentPoolPos multiplies its list position, and sentPoolUnion is how many
     * n-gram sentences join a pool.
     */
    @Volatile internal var d14PoolDpW = 0.05
    @Volatile internal var k26PoolDpW = 0.25
    @Volatile internal var sentPoolPos = 0.5
    @Volatile internal var sentPoolUnion = 4

    /**
     * Lead that the best LM-model score needs over the first slot's score before withT9Gbdt
     * reorders in LM mode.
     */
    @Volatile internal var t9LmMargin = 0.7
    /**
     * Digit sequence → full-code lexicon words. fullCodeLexiconWords empties it completely once it
     * holds 32 entries.
     */
    private val fullWordMemo = HashMap<String, List<String>>()

    /**
     * Focus token captured by setContextWord. Context-based ranking compares it with the current
     * session's focusToken and ignores the context word on a mismatch.
     */
    var contextWordFocus: String = ""; private set

    // 上下文学习样例最后用的码（按访问序 LRU，最多 2000 条）
    private val ctxCodeLast = object : LinkedHashMap<String, String>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 2000
    }

    /**
     * Digit code → residential names read from pinyin_residential_extra.tsv. residentialAt lists
     * them ahead of the binary layer's hits.
     */
    @Volatile private var residentialExtra: Map<String, List<String>> = emptyMap()

    // 品牌词
    @Volatile private var brandWords: Set<String> = emptySet()

    // 常见品牌词
    @Volatile private var commonBrandWords: Set<String> = emptySet()

    /**
     * Code → word → CodeSel pick record. Every read and write holds synchronized(codeSel);
     * exportCodeMru and restoreCodeMru move it to and from CodeMruRow lists.
     */
    private val codeSel = HashMap<String, HashMap<String, CodeSel>>()

    /**
     * Prior that unifiedScore adds to ln(freq) for domain entries; top-pinned words get 1.5 more.
     */
    private fun domainPrior(w: DomainWord): Double = if (w.topPinned) 7.5 else 6.0

    /**
     * Frequency used for domain entries: a flat 5000 for top-pinned words, else the curated
     * frequency floored at 60.
     */
    private fun domainFreq(w: DomainWord): Int =
        if (w.topPinned) 5000 else maxOf(curatedFreq(w.text), 60)

    /**
     * Both call sites subtract 4.0 from this, so abbreviation hits end up with a prior of +1.0 for
     * 4+ letters, 0.0 for 3 letters and −2.0 for 1–2 letters.
     */
    private fun abbrExactLenBonus(keyLen: Int): Double = when {
        keyLen >= 4 -> 5.0
        keyLen == 3 -> 4.0
        else -> 2.0
    }

    /**
     * dpGen is bumped before the clear, so any decode already running sees a changed generation
     * and skips writing its lattice or result back.
     */
    private fun clearDpSlots() {
        dpGen++
        dpSlots.clear()
    }

    private fun cached(key: String): List<PyCandidate>? = synchronized(cache) { cache[key] }

    private fun memo(key: String, v: List<PyCandidate>) {
        synchronized(cache) { cache[key] = v }
    }

    /**
     * The order matters. Core tables come first because segment and freqOf need them, then the
     * fuzzy rules, then local learning. restorePairs runs before restoreCloudBigrams so the cloud
     * merge sees kbPairs. The whole learning block is skipped while local learning is disabled.
     */
    fun load(ctx: Context) {
        load(DictUpdater.source(ctx))
        setFuzzyPairs(FuzzyPref.get(ctx))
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
        if (coreLoaded) return
        val t0 = System.currentTimeMillis()
        // A throw anywhere in this block is only logged and leaves coreLoaded false, so the next
        // load call starts over.
        runCatching {
            data.loadCore(src)
            // Abbreviation weights come from freqOf, which already reads the core tables loaded
            // just above.
            data.buildAbbrFromWords { freqOf(it) }
            // Hot words are keyed through segment, which needs data.syllables from loadCore.
            data.buildHotByKey(::segment)
            coreLoaded = true
            Log.i(
                "PinyinEngine",
                "核心表就绪 ${System.currentTimeMillis() - t0}ms 词=${data.words.size} 简拼=${data.abbr.size}"
            )
        }.exceptionOrNull()?.let { Log.e("PinyinEngine", "核心词库加载失败", it) }
    }

    // 热词缺键时按 T9 码反查读音重建索引，同词取频率最高的读音
    private fun rekeyHotByT9() {
        // Only hot words that still have no key are keyed again; when none are missing, nothing
        // happens.
        val want = data.hotMissingWords().toHashSet()
        if (want.isEmpty()) return
        val byT9 = HashMap<String, Pair<String, Int>>()
        // Scans every T9 entry and keeps, per wanted word, the reading of its highest-frequency
        // code. A word listed under two codes with frequencies 80 and 300 keeps only the reading
        // that tiles the 300 code.
        for ((code, list) in data.t9Fast) {
            for (e in list) {
                if (e.word !in want) continue
                val cur = byT9[e.word]
                if (cur != null && cur.second >= e.freq) continue
                readingsFor(e.word, code)?.let { byT9[e.word] = it.joinToString("") to e.freq }
            }
        }
        // Words with no T9 hit fall back to data.primaryKey.
        data.indexHotByPy { w -> byT9[w]?.first ?: data.primaryKey(w) }
    }
    @Volatile private var fullLoaded = false
    @Volatile private var ngram: T9NgramModel? = null
    /** 住宅词模块。 */
    @Volatile private var residential: ResidentialLayer? = null

    @Volatile private var t9Gbdt: T9RankModel? = null

    /** LM 特征版的九宫格重排器。 */
    @Volatile private var t9GbdtLm: T9RankModel? = null
    /**
     * 补装完整词库。核心表未装好或完整版已装过时不做事。
     */
    @Synchronized
    fun loadFull(src: AssetSource) {
        // Together with the core check below, this keeps loadFull from running twice or without
        // core tables. The method is @Synchronized, so a warm-up call and a foreground call
        // serialize here.
        if (fullLoaded) return
        if (!coreLoaded) return  // 核心表没装好之前不补装
        val t0 = System.currentTimeMillis()
        runCatching {
            data.loadCharsFull(src)
            data.loadCtxWords(src)
            data.loadDomain(src)
            // The lambda is a per-word predicate whose effect is decided inside loadDomainPack.
            // These packs pass length ≥ 4, and the name and work packs pass false for every word.
            data.loadDomainPack(src, "pinyin_colloquial_delta.json") { it.length >= 4 }
            data.loadDomainPack(src, "pinyin_modern_delta.json") { it.length >= 4 }
            data.loadDomainPack(src, "pinyin_domain_thuocl.json") { it.length >= 4 }
            // 习语缩写包，权重取 freqOf
            data.loadAbbrPack(src, "pinyin_idiom.json") { freqOf(it) }
            data.loadDomainPack(src, "pinyin_name_delta.json") { false }
            data.loadDomainPack(src, "pinyin_work_delta.json") { false }
            data.loadDomainPack(src, "pinyin_proverb_delta.json") { it.length >= 4 }
            // 商标词：≤3 字且强度 ≥150 的算常见品牌，另记进 commonBrandWords
            val isCommonBrand: (String) -> Boolean = { w -> w.length <= 3 && brandStrength(w) >= 150 }
            // The returned pairs are cut to words of at most 3 chars, so brandWords never holds
            // longer entries. A 2-char word with brandStrength 200 counts as a common brand; a
            // word of 4 or more chars never does.
            val brands = data.loadDomainPack(src, "pinyin_auto_delta.json") { !isCommonBrand(it) }
                .map { it.first }.filter { it.length <= 3 }
            // Common brands are the subset with brandStrength ≥ 150. preferBrandSecond compares
            // these directly with the strength of the current head.
            commonBrandWords = brands.filter(isCommonBrand).toHashSet()
            // brandWords is consulted by preferBrandSecond, variantKeys, withT9Gbdt and the GBDT
            // features.
            brandWords = brands.toHashSet()
            data.loadMixed(src)
            // loadT9 must come before rekeyHotByT9, which walks data.t9Fast.
            data.loadT9(src)
            rekeyHotByT9()
            data.loadLm(src)
            // loadWordBi reports failure by returning the exception rather than throwing, so the
            // load goes on without word bigrams.
            data.loadWordBi(src)?.let {
                Log.w("PinyinEngine", "pinyin_word_bi.bin 读不了，本次不用词级二元", it)
            }
            // A missing completion table is caught on its own so it cannot abort the rest of the
            // full load.
            runCatching { data.loadCompletion(src) }.exceptionOrNull()?.let {
                Log.w("PinyinEngine", "句子补全表读不了", it)
            }
            // 九宫格 GBDT 重排器——装不上就不重排
            t9Gbdt = runCatching {
                src.open("t9_rank_gbdt.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrNull()?.let { T9RankModel.parse(it) }
            // t9Gbdt is null when the asset is missing, unreadable or rejected by
            // T9RankModel.parse. withT9Gbdt then does no plain-model reordering.
            if (t9Gbdt != null) {
                Log.i("PinyinEngine", "T9RankModel loaded trees=${t9Gbdt!!.trees} features=${T9RankModel.FEATURES.size}")
            } else {
                Log.w("PinyinEngine", "T9RankModel 没装上：t9_rank_gbdt.json 缺失、读不了或特征名单对不上，九宫格不重排")
            }
            // LM 特征重排器，独立于上面那份
            t9GbdtLm = runCatching {
                src.open("t9_rank_gbdt_lm.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrNull()?.let { T9RankModel.parseLm(it) }

            Log.i("PinyinEngine", "T9RankModel(LM) ${if (t9GbdtLm != null) "loaded trees=${t9GbdtLm!!.trees}" else "没装上"}")

            // n-gram 模型：已经 mmap 装上就不再读，否则整份读进直接缓冲区
            if (ngram == null) {
                // loadFull(ctx) may already have memory-mapped the model. Only when it has not is
                // the asset read here.
                ngram = runCatching {
                    val bytes = src.open("t9_ngram.bin").use { it.readBytes() }
                    // The bytes are copied into a direct buffer. flip then sets the limit to the
                    // written size and the position to 0 so the parser reads from the start.
                    // Calling flip through Buffer binds to the signature every Java runtime has,
                    // because ByteBuffer only declares its own covariant flip in later versions.
                    val buf = ByteBuffer.allocateDirect(bytes.size).put(bytes)
                    (buf as Buffer).flip()
                    buf
                }.getOrNull()?.let { T9NgramModel.parse(it) }
            }
            Log.i("PinyinEngine", "T9Ngram ${if (ngram != null) "loaded" else "没装上"}")
            // 读音份额表：读不了或解析失败就用空表
            readingShare = runCatching {
                // On any failure the share table is empty and rareReadingPenalty adds nothing.
                parseReadingShare(src.open("pinyin_reading_share.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
            }.getOrElse { emptyMap() }

            // Sets an LM source attached before the full tables existed again, which clears the
            // candidate cache and the DP slots.
            attachTestLm()
            // 住宅词库——缺件就不装，不阻断主流程
            residential = runCatching {
                src.open("pinyin_residential_t9.bin").use { it.readBytes() }
            }.getOrNull()?.let { ResidentialLayer.parse(it) }
            loadResidentialExtra(src)
            Log.i("PinyinEngine", "residential ${residential?.count ?: "没装上"}")
            fullLoaded = true
            // Lists memoized from core-only tables are dropped once fullLoaded is set. Personal
            // words indexed earlier are then indexed again with the full tables.
            synchronized(cache) { cache.clear() }
            // 完整词库装完后把上次的个人词重新灌入
            if (personalWordsLast.isNotEmpty()) setPersonalWords(personalWordsLast, personalStrongLast)
            Log.i("PinyinEngine", "全量就绪 ${System.currentTimeMillis() - t0}ms 上下文=${data.ctxNext.size} 地名=${data.domainByPy.size} 混拼=${data.mixedTop.size} T9=${data.t9Fast.size} LM=${data.uni.size}")
        }.onFailure { Log.e("PinyinEngine", "扩展词库加载失败", it) }
    }

    /**
     * 先把 t9_ngram.bin 直接 mmap 进来，再补装完整词库并应用已安装的热词增量。
     */
    fun loadFull(ctx: Context) {
        // Maps t9_ngram.bin straight out of the APK. openFd only works for assets stored
        // uncompressed; a failure is logged and leaves ngram null, so loadFull(src) reads the
        // bytes instead. The mapping stays valid after the channel is closed.
        if (ngram == null) {
            ngram = runCatching {
                ctx.assets.openFd("t9_ngram.bin").use { fd ->
                    FileInputStream(fd.fileDescriptor).channel.use { ch ->
                        ch.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.length)
                    }
                }
            }.onFailure { Log.w("PinyinEngine", "T9Ngram mmap 失败", it) }
                .getOrNull()?.let { T9NgramModel.parse(it) }
        }
        loadFull(DictUpdater.source(ctx))
        // The installed hot-word delta is merged after the full tables load, because it rebuilds
        // the domain maps they fill.
        HotWordUpdater.installedDelta(ctx)?.let { applyHotDelta(it) }
    }

    /**
     * Cached fuzzy digit index for hot words. hotFuzzyDigitsAt rebuilds it whenever the hot set or
     * the fuzzy rules change.
     */
    @Volatile
    private var hotFuzzyByDigits: HotFuzzyIndex? = null

    /** 热词包中不予合并的词。 */
    private val HOT_DELTA_DENY = setOf(
        "\u8212\u5ba2", "\u97e9\u78ca", "\u9006\u6218", "\u6885\u5a77",
        "\u5373\u68a6", "\u9edb\u73c2", "\u661f\u613f", "\u9ad8\u68b5",
    )

    /** User-selection frequencies by candidate text. */
    private val selectionFreq = ConcurrentHashMap<String, Int>()

    /** 热词模糊音数字键索引，按生成时的热词与模糊配置缓存。 */
    private class HotFuzzyIndex(
        val hot: PinyinData.HotDelta,
        val fuzzy: Set<String>,
        val byDigits: Map<String, List<String>>,
    )

    /** 运行期热词追加：过滤拒收词后与已有热词合并去重，重建拼音/数字域索引，清空候选缓存。 */
    @Synchronized
    fun applyHotDelta(json: String) {
        // Input that does not parse leaves every table untouched.
        val list = HotWordUpdater.parse(json) ?: return
        // Words in HOT_DELTA_DENY are dropped from the delta before merging.
        val parsed = list.filter { it.first !in HOT_DELTA_DENY }
        if (parsed.isEmpty()) return
        val old = data.hot
        val seen = HashSet<Pair<String, String>>()
        // Old pairs come first and seen drops later duplicates. Applying the same delta twice
        // therefore adds nothing and keeps the earlier order.
        val pairs = (old.pairs + parsed).filter { seen.add(it) }
        // Every hot pair, old or new, gets a fresh non-pinned DomainWord; entries[i] belongs to
        // pairs[i].
        val entries = pairs.map { DomainWord(it.first, false) }
        // Identity set of the previous hot entries. rebuild strips exactly those objects and
        // leaves entries from the domain packs in place, even ones that compare equal.
        val oldIds = Collections.newSetFromMap(IdentityHashMap<DomainWord, Boolean>()).apply {
            addAll(old.entries)
        }

        // 先移除旧热词条目（按身份比较），再按新顺序追加全部热词条目
        fun rebuild(
            src: HashMap<String, MutableList<DomainWord>>,
            key: (String) -> String,
        ): HashMap<String, MutableList<DomainWord>> {
            // Shallow copy: the lists inside are still the ones in data until they are replaced
            // below.
            val m = HashMap<String, MutableList<DomainWord>>(src)
            for ((_, py) in old.pairs) {
                val k = key(py)
                val l = m[k] ?: continue
                val kept = l.filter { it !in oldIds }
                // A key left without entries is removed rather than mapped to an empty list.
                if (kept.isEmpty()) m.remove(k) else m[k] = kept.toMutableList()
            }
            val fresh = HashSet<String>()
            // The first write to a key swaps in a new ArrayList copy, so lists shared with the
            // maps still in data are never changed. Later writes to that key find the copy, which
            // is why the cast holds.
            for ((i, wp) in pairs.withIndex()) {
                val k = key(wp.second)
                if (k.isEmpty()) continue
                // 每个键首次写入时复制为可变表，之后直接追加
                (if (fresh.add(k)) ArrayList<DomainWord>(m[k] ?: emptyList()).also { m[k] = it }
                else m.getValue(k) as MutableList<DomainWord>) += entries[i]
            }
            return m
        }

        // Both maps are built completely before any data field is reassigned, and the candidate
        // cache is cleared last.
        val byPy = rebuild(data.domainByPy) { it }
        val byDigits = rebuild(data.domainByDigits) { PinyinData.lettersToDigits(it) }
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
        // Each eligible word gets its syllable split and two abbreviation keys. A word read
        // 'ceshiyixia' and split ce|shi|yi|xia gives the keys 'csyx' and 'cesyx', and each key is
        // also stored under its digit form.
        val sylls = HashMap<String, List<String>>()
        val letters = HashMap<String, MutableList<String>>()
        val digits = HashMap<String, MutableList<String>>()
        for ((word, py) in pairs) {
            // Words shorter than 3 chars are not indexed by abbreviation.
            if (word.length < 3) continue
            val s = segmentWord(py, word)
            // 仅收录能完整切成两个以上已知音节的词
            if (s.size < 2 || s.joinToString("") != py) continue
            if (!s.all { it in data.syllables }) continue
            sylls[word] = s
            // 全缩写（每音节首字母）与混合缩写（首音节全拼 + 其余首字母）
            val abbr = s.joinToString("") { it.take(1) }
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
        // The greedy split is accepted only with one syllable per char, every piece a real
        // syllable, and each char listed under its own syllable.
        if (greedy.size == word.length &&
            greedy.all { it in data.syllables } &&
            greedy.indices.all { data.chars[greedy[it]]?.contains(word[it]) == true }
        ) return greedy
        val acc = ArrayList<String>()

        // Backtracking split that tries the longest syllable first. With withChars, the syllable
        // must also list the word's next char. Success needs the pinyin and the word to run out
        // together.
        fun go(pos: Int, withChars: Boolean): Boolean {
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

        // The char-checked pass runs first. The looser pass and then the greedy split are
        // fallbacks, and buildHotDelta still applies its own checks to whatever comes back.
        if (go(0, true)) return acc
        acc.clear()
        return if (go(0, false)) acc else greedy
    }

    /** 完整音节分段（单次 DP），取音节数最少的切分；无法完整切分或过长时返回空表。 */
    private fun segmentComplete(full: String): List<String> {
        // Empty strings and strings over 40 letters are not split.
        val n = full.length
        if (n == 0 || n > 40) return emptyList()
        // best[i] is the fewest syllables that cover full[0,i), or −1 when that prefix is
        // unreachable; from[i] is where the last syllable of that cover starts. If xian, xi and an
        // are all syllables, best[4] becomes 1 through 'xian' rather than 2.
        val best = IntArray(n + 1) { -1 }
        val from = IntArray(n + 1) { -1 }
        best[0] = 0
        for (i in 0 until n) {
            if (best[i] < 0) continue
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
        // Walks from[] back from the end, putting each syllable in front.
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
        // Each hot candidate that covers the whole input walks upward from abbrFloor (abbreviation
        // hits) or from 0. It stops at the first candidate that is not strong and takes that
        // place.
        var moved = false
        for (i in 1 until list.size) {
            val c = list[i]
            if (c.text !in hot.words || c.consume < inputLen || !eligible(c.text)) continue
            val abbr = abbrHits != null && c.text in abbrHits
            val comp = abbr || c.text in fullHits
            // A candidate listed as a full or abbreviation hit is held back only by full-cover
            // words with frequency ≥ 50. Any other hot candidate is held back by every full-cover
            // word with a frequency of at least 1.
            val minOv = if (comp) 50 else 1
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
            // at < i, so moving c from i to at leaves the entries after i where they were, and the
            // loop can go on at i + 1.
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
        // Applies only when abbreviation hits are known and there are at least two candidates.
        if (abbrHits == null || list.size < 2) return false
        val top = list[0].text
        // The top must be an abbreviation hit that the user never picked and that is not marked;
        // otherwise it stays.
        if (top !in abbrHits || marked(top) || (selectionFreq[top] ?: 0) > 0) return false
        // j is the first non-hot full-cover candidate that has a trust signal or a frequency of at
        // least 50.
        val j = list.indexOfFirst { c ->
            c.text !in hot.words && c.consume >= inputLen &&
                (marked(c.text) ||
                    (selectionFreq[c.text] ?: 0) > 0 ||
                    maxOf(freqOf(c.text), data.hotFreq[c.text] ?: 0) >= 50)
        }
        // j ≤ 0 means none was found or the top itself already qualifies, so nothing moves.
        if (j <= 0) return false
        list.add(0, list.removeAt(j))
        return true
    }

    /** 按模糊音数字键查热词；索引在热词或模糊配置变化时重建。 */
    private fun hotFuzzyDigitsAt(seq: String): List<String>? {
        val hot = data.hot
        val fuzzy = fuzzyPairs
        // Without fuzzy rules or hot syllable splits there is nothing to expand.
        if (fuzzy.isEmpty() || hot.sylls.isEmpty()) return null
        // The cached index is reused only while data.hot is the same instance and the fuzzy rule
        // set is equal.
        hotFuzzyByDigits?.takeIf { it.hot === hot && it.fuzzy == fuzzy }?.let { return it.byDigits[seq] }
        val m = HashMap<String, MutableList<String>>()
        for ((w, sylls) in hot.sylls) {
            val own = PinyinData.lettersToDigits(sylls.joinToString(""))
            // Each fuzzy combination of the word's syllables is turned into digits. A combination
            // that lands on the same digits as the real spelling is skipped, since the exact digit
            // path already finds the word.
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
    /**
     * All prefixes of all syllables, built on first use by isSyllablePrefix; for 'zhang' it holds
     * z, zh, zha, zhan and zhang.
     */
    @Volatile private var syllablePrefixes: Set<String>? = null  // 由 syllables 懒构造的全部音节前缀

    // 后台预热：起守护线程顺序跑——核心库(load) → 增量覆盖(applyHotDelta，核心库就绪时) →
    // 全量库(loadFull) → 后台检测更新。文件 IO + 解析全在此线程，不阻塞主线程。
    // 全量库已加载则直接返回。
    fun warmUp(ctx: Context) {
        if (fullLoaded) return
        val app = ctx.applicationContext
        Thread({
            load(app!!)
            // Applying the delta here makes hot words available before the slower full load.
            // loadFull(ctx) applies it again, which adds no pairs because applyHotDelta drops
            // duplicates.
            if (coreLoaded) HotWordUpdater.installedDelta(app)?.let { applyHotDelta(it) }
            loadFull(app)
            HotWordUpdater.checkAndUpdate(app)
            DictUpdater.checkAndUpdate(app)
        }, "pinyin-warmup").apply { isDaemon = true }.start()
    }

    fun isLoaded() = coreLoaded

    internal fun isSyllable(s: String) = data.syllables.contains(s)
    internal fun isSyllableForTest(s: String) = data.syllables.contains(s)
    internal fun isSyllablePrefix(s: String): Boolean {
        val p = syllablePrefixes ?: run {
            val built = HashSet<String>()
            for (w in data.syllables) for (i in 1..w.length) built.add(w.substring(0, i))
            // An empty result is not cached, so a call made before the core tables load can still
            // build the real set later.
            if (built.isEmpty()) return false
            syllablePrefixes = built; built
        }
        return s in p
    }

    // 设置启用的模糊规则集；规则变化时清空缓存。
    fun setFuzzyPairs(keys: Set<String>) {
        // Sets are compared by value, so passing an equal set keeps the cache.
        if (fuzzyPairs == keys) return
        fuzzyPairs = keys
        synchronized(cache) { cache.clear() }   // 模糊规则换了，旧缓存作废
    }

    /** 一个音节按已启用模糊规则得到的变体(含原音节)，只保留原音节与合法音节。 */
    fun fuzzyVariantsForSyllable(syl: String): List<String> {
        if (fuzzyPairs.isEmpty()) return listOf(syl)
        // Variants come only from the original syllable, one rule at a time. With zh and ang
        // enabled, 'zhan' gives 'zan' and 'zhang' but not 'zang'; fuzzyCharSyllables adds such
        // second-step variants.
        val out = LinkedHashSet<String>(); out.add(syl)

        // 声母互换：开头为 a 换成 b，否则开头为 b 换成 a
        fun swapHead(a: String, b: String) {
            // The rule's first string is tested first. For 'zhan' with the zh rule this gives
            // 'zan', and 'zan' gives 'zhan'; with the nl rule, 'nan' gives 'lan'.
            when {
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
            // The an/ang swap skips i- and u- finals, which the iang and uang rules handle on
            // their own, so 'xian' is not turned into 'xiang' here.
            syl.endsWith("ang") && !syl.endsWith("iang") && !syl.endsWith("uang")
                -> out.add(syl.dropLast(3) + "an")
            syl.endsWith("an") && !syl.endsWith("ian") && !syl.endsWith("uan")
                -> out.add(syl.dropLast(2) + "ang")
        }
        // With eng enabled, 'feng' and 'fen' map to each other; with ing, 'ling' and 'lin'.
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
        // Drops any variant that is not a known syllable.
        return out.filter { it == syl || data.syllables.contains(it) }   // 仅保留原音节和合法音节
    }

    /** 按音节切分后各音节模糊变体的组合键(最多 8 个)；未启用、切分与原串不符、
     *  含非法音节或组合数不在 2..8 → 仅原键。 */
    private fun fuzzyKeysOf(full: String, sylls: List<String>): List<String> {
        // With no rules, no split, or a split that does not rebuild the string, only the original
        // key is searched.
        if (fuzzyPairs.isEmpty() || sylls.isEmpty()) return listOf(full)
        if (sylls.joinToString("") != full) return listOf(full)
        if (sylls.any { !data.syllables.contains(it) }) return listOf(full)
        val per = sylls.map { fuzzyVariantsForSyllable(it) }
        // combos is the product of the variant counts: two syllables with two variants each give 4
        // keys. 1 means no variant at all, and more than 8 is refused, so in both cases only the
        // original key is used.
        val combos = per.fold(1) { a, v -> a * v.size }
        if (combos !in 2..8) return listOf(full)
        var keys = listOf("")
        // Cartesian product in syllable order. The first key is the original, because each variant
        // list starts with its own syllable.
        per.forEach { v -> keys = keys.flatMap { k -> v.map { k + it } } }
        return keys
    }

    /** 首字母简拼键的 n↔l、r↔l 模糊键集(含原键)；未启用或组合数不在 2..8 → 仅原键。 */
    private fun fuzzyAbbrKeys(full: String): List<String> {
        val nl = "nl" in fuzzyPairs
        val rl = "rl" in fuzzyPairs
        if (!nl && !rl) return listOf(full)
        // Each letter of the abbreviation becomes a choice list; with nl and rl enabled, 'l' may
        // stand for l, n or r.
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
        // For 'nl' with the nl rule, [n,l] × [l,n] gives 4 keys: nl, nn, ll, ln. 'lll' with both
        // rules would give 27 and falls back to the original.
        if (combos !in 2..8) return listOf(full)
        var keys = listOf("")
        per.forEach { v -> keys = keys.flatMap { k -> v.map { k + it } } }
        // The original key comes first, and duplicates are removed.
        return (listOf(full) + keys).distinct()
    }

    /** 单个音节的模糊读音(变体再展开一层，不含原音节)。 */
    private fun fuzzyCharSyllables(syl: String): List<String> {
        val out = LinkedHashSet<String>()
        // Two rounds of variants. With zh and ang enabled, and all results being syllables,
        // 'zhang' gives zang and zhan, and those add zan; once the original is removed the result
        // is [zang, zhan, zan].
        for (v in fuzzyVariantsForSyllable(syl)) { out.add(v); out.addAll(fuzzyVariantsForSyllable(v)) }
        out.remove(syl)
        return out.toList()
    }

    /** t9 时按键码精确拼写判断；否则判断 code 是否恰由 word 各字的某个读音依次拼成。 */
    internal fun isFullReading(word: String, code: String, t9: Boolean): Boolean {
        // For T9 some reading sequence must tile the digits. For letters, one reading per char
        // must use the code up exactly: a two-char word read ni + hao matches 'nihao' but not
        // 'nih'.
        if (t9) return spellsExactly(word, code)
        fun go(i: Int, at: Int): Boolean {
            if (i == word.length) return at == code.length
            val rs = data.charReadings[word[i]] ?: return false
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
        // The longest suffix is tried first. A 10-char tail with completionMaxPrefix 5 looks up
        // its last 5, then 4, then 3 chars and returns the first non-empty list.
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
        // Groups all-lowercase syllables by their 14-key encoding on first use. The second read
        // inside synchronized(d) stops two threads from both building it.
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
    private class ModelPass(val delta: Map<String, Double>?, val features: Map<String, DoubleArray>)

    private class RankSnapshot(
        val key: String,
        val layout: RankContract.Layout,
        val features: Map<String, DoubleArray>,
        val shown: List<String>,
    )

    /**
     * Dictionary frequency wins; otherwise the unigram count is rescaled by lmScaled. The result
     * is 0 when neither table knows the text.
     */
    internal fun freqOf(w: String): Int = data.wordFreq[w] ?: data.uni[w]?.let(::lmScaled) ?: 0

    @Volatile private var lastSnapshot: RankSnapshot? = null

    @Volatile private var lastShadow: ShadowRanking? = null

    // shadow 模式：学习排序只记录对比快照，不改变展示顺序。
    @Volatile private var shadowMode = false

    @Volatile private var dictated: Map<String, Int> = emptyMap()

    // 本机用户二元计数：上一词 → 下一词 → 次数。
    @Volatile private var userBi: Map<String, Map<String, Int>> = emptyMap()

    // 各声母字母的高频首选字，排在单字母候选最前。
    private fun priorityCharsForInitial(c: Char): String = when (c) {
        'b' -> "\u4e0d\u628a\u5427\u88ab\u672c"
        'c' -> "\u624d\u4ece\u9519\u51fa\u6210"
        'd' -> "\u7684\u5bf9\u5230\u90fd\u5927"
        'f' -> "\u53d1\u5206\u653e\u65b9\u975e"
        'g' -> "\u4e2a\u7ed9\u8ddf\u8fc7\u56fd"
        'h' -> "\u548c\u597d\u4f1a\u8fd8\u5f88"
        'j' -> "\u5c31\u89c1\u5bb6\u4eca\u53eb"
        'k' -> "\u770b\u53ef\u5f00\u5feb\u7a7a"
        'l' -> "\u4e86\u6765\u91cc\u6d41\u8001"
        'm' -> "\u6ca1\u5417\u4e48\u660e\u4eec"
        'n' -> "\u4f60\u55ef\u5e74\u80fd\u90a3\u54ea"
        'q' -> "\u53bb\u8bf7\u8d77\u524d\u5176"
        'r' -> "\u4eba\u8ba9\u65e5\u7136\u5982"
        's' -> "\u662f\u8bf4\u4e0a\u8c01\u6240"
        't' -> "\u4ed6\u5979\u5b83\u5929\u540c"
        'w' -> "\u6211\u4e3a\u95ee\u65e0\u4e94"
        'x' -> "\u60f3\u4e0b\u5c0f\u5148\u884c"
        'y' -> "\u4e00\u6709\u8981\u4e5f\u4ee5"
        'z' -> "\u5728\u8fd9\u518d\u600e\u8d70"
        else -> ""
    }

    /**
     * Returns the cached list when there is one; otherwise builds it below.
     */
    private fun singleLetterChars(c: Char): List<Char> = synchronized(singleLetterCache) {
        singleLetterCache[c]
    } ?: run {
        // Best score per char over all syllables starting with c. A char whose main syllable is a
        // different one counts at 5%, so a char with several readings is ranked under the letter
        // of its main reading.
        val best = HashMap<Char, Double>()
        for (syl in data.syllables) {
            if (syl[0] != c) continue
            for (ch in data.chars[syl] ?: continue) {
                // Chars missing from data.uni count as 1, so they still score above zero and stay
                // in the list.
                val f0 = (data.uni[ch.toString()] ?: 1).toDouble()
                val own = data.charToSyl[ch]
                val f = if (own == null || own == syl) f0 else f0 * 0.05
                if (f > (best[ch] ?: 0.0)) best[ch] = f
            }
        }
        // 首选字表在前，其后接按频次排序的前 16 个字。
        val priority = priorityCharsForInitial(c).toList()
        val refined = best.entries.sortedByDescending { it.value }.take(16).map { it.key }
        // 完整码表加载后才缓存结果。
        val out = (priority + refined).distinct()
        // Lists computed before fullLoaded are returned but not cached.
        if (fullLoaded) synchronized(singleLetterCache) { singleLetterCache[c] = out }
        out
    }

    // 字池频次：max(字自身词频, 字的语言模型频次×0.1)；字不属本音节主读音时减半。
    private fun charPoolFreq(ch: Char, syl: String): Int {
        // Example: wordFreq 0 and a scaled char count of 50 000 give 5000. If the char's main
        // syllable is another one, this halves to 2500.
        val wordish = data.wordFreq[ch.toString()] ?: 0
        val common = lmScaled(data.uniChar[ch] ?: 0) * 0.10
        val f = maxOf(wordish, common.toInt())
        val own = data.charToSyl[ch]
        return if (own == null || own == syl) f else (f * 0.5).toInt()
    }

    // 把语言模型计数换算到词频尺度。
    private fun lmScaled(count: Int): Int = (count * (1.2225763E8 / data.lmTotal)).toInt()

    // 候选展示用：内置 Hot 上浮，不覆盖更高内置频；全无则用构词字常用度兜底。
    internal fun curatedFreq(w: String, hotOk: Boolean = true): Int {
        val f = freqOf(w)
        // hotOk=false 或 HOT_NO_LIFT 中的词不吃 Hot 上浮。
        val hot = if (hotOk && w !in HOT_NO_LIFT) (data.hotFreq[w] ?: 0) else 0
        // Examples: f = 800 with hotFreq 3000 gives 3000; f = 0 with a hotFreq entry of 0 gives
        // 5000; a two-char word with no frequency anywhere and commonness 60 gives 2 × 8 × 60 /
        // 100 = 9.
        return when {
            hot > 0 -> maxOf(f, hot)
            f > 0 -> f
            data.hotFreq.containsKey(w) -> 5000
            else -> w.length * 8 * charCommonness(w) / 100
        }
    }

    // 兜底词的“常用度百分比”(1=生僻字组成 … 100=全常用)：按构成字的码表频次查档。
    private fun charCommonness(w: String): Int {
        if (w.isEmpty()) return 1
        var s = 0
        for (c in w) {
            val f = lmScaled(data.uniChar[c] ?: 0)
            // Per-char bands on the scaled count: ≥100 000 gives 100, ≥10 000 gives 60, ≥1000
            // gives 25, ≥100 gives 8, anything less 1. Two chars scoring 100 and 8 average to 54.
            s += if (f >= 100_000) 100 else if (f >= 10_000) 60 else if (f >= 1_000) 25 else if (f >= 100) 8 else 1
        }
        return maxOf(1, s / w.length)
    }

    /**
     * Add-one smoothing keeps unseen chars at ln(1/lmTotal) instead of −∞.
     */
    private fun logUni(ch: String): Double = ln((data.uni[ch] ?: 0) + 1.0) - ln(data.lmTotal)

    /**
     * Uses count(prev, next) over prev's own unigram count when both exist; otherwise backs off to
     * the next char's unigram log probability minus 2.
     */
    private fun logBi(prev: String, next: String): Double {
        val c = data.bi[prev]?.get(next) ?: 0
        val u = data.uni[prev] ?: 0
        return if (c > 0 && u > 0) ln(c.toDouble() / u.toDouble()) else logUni(next) - 2.0
    }

    // 三元：有前两词证据时按 P = 0.8·P(三) + 0.2·P(二) 插值，否则退回二元；
    // 再叠本机用户“同前词续词”计数。
    private fun logTri(p2: String, p1: String, c: String): Double = logTriBase(p2, p1, c).let { base ->
        val u = userBi[p1]?.get(c)
        // A learned user count u adds 0.7·ln(u + 1); u = 4 adds about 1.13.
        if (u != null) base + 0.7 * ln(u + 1.0) else base
    }

    private fun logTriBase(p2: String, p1: String, c: String): Double {
        if (p2.isEmpty()) return logBi(p1, c)
        // Three-char rows are keyed by the two previous texts concatenated. Any missing piece
        // backs off to logBi, and the 1e-9 keeps ln finite when both parts are tiny.
        val tc = (data.tri[p2 + p1] ?: return logBi(p1, c))[c] ?: return logBi(p1, c)
        val denom = data.bi[p2]?.get(p1) ?: 0
        if (denom <= 0) return logBi(p1, c)
        return ln(0.8 * (tc.toDouble() / denom.toDouble()) + (1.0 - 0.8) * exp(logBi(p1, c)) + 1e-9)
    }

    /**
     * Full mode uses data.rankedChars order and falls back to the first listed char; otherwise the
     * listed order is used directly. An empty result makes pushT9Path drop the path.
     */
    private fun bestCharForSyllable(syl: String, isFullMode: Boolean): String {
        if (isFullMode) {
            return data.rankedChars(syl).firstOrNull()?.toString()
                ?: (data.chars[syl]?.firstOrNull()?.toString() ?: "")
        }
        return data.chars[syl]?.firstOrNull()?.toString() ?: ""
    }

    // 看似拼写异体：同长、差异字显著冷门，且另有词频超过其 10 倍的基词 ⇒ 归为异体。
    private fun variantKeys(keys: List<String>): Set<String> {
        // A key is a variant when another key of the same length is over ten times as frequent and
        // passes isVariantOf. With A (f = 5) and B (f = 100) differing in one rare char, A is
        // marked.
        if (keys.size < 2) return emptySet()
        val freq = keys.associateWith { freqOf(it) }
        val brands = brandWords
        val out = HashSet<String>()
        for (k in keys) {
            if (k in brands) continue  // 品牌/专名不算异体
            val f = freq[k]!!
            if (keys.any { o -> freq[o]!! > 10L * f && isVariantOf(k, o) }) out.add(k)
        }
        return out
    }

    /**
     * Every differing position must show the base char at least 9 times as common as the variant
     * char.
     */
    private fun isVariantOf(w: String, base: String): Boolean {
        if (w.length != base.length || w == base) return false
        var diff = 0
        for (i in w.indices) if (w[i] != base[i]) {
            diff++
            // 差异位上基词的字须远比异体的字常用（至少 9 倍）。
            val fw = data.uniChar[w[i]] ?: 0
            val fb = data.uniChar[base[i]] ?: 0
            if (fb.toDouble() < fw * 9.0) return false
        }
        // diff in 1 until length: identical strings, and strings that differ at every position,
        // are not variants.
        return diff in 1 until w.length
    }

    // 候选统一评分：log 频次 + 先验，未覆盖全部输入时按未覆盖比例扣分，再叠选字记忆与词对加分。
    private fun unifiedScore(item: PoolItem, fullLen: Int, t9: Boolean = false): Double {
        // Uses the larger of tap selections and dictation counts.
        val sel = maxOf(selectionFreq[item.text] ?: 0, dictated[item.text] ?: 0)
        // On T9 a picked word's frequency is raised to at least selectionStrength(sel) × 200 000,
        // where selectionStrength is Σ 0.9^k: one pick gives 200 000, two give 1.9 × 200 000 = 380
        // 000. Full pinyin keeps the frequency and adds a bonus further down.
        val f = if (t9 && sel > 0) {
            maxOf(item.freq, selectionStrength(sel) * 200000.0)
        } else {
            maxOf(item.freq, 1.0)
        }
        var s = ln(f) + item.prior
        // Partial cover costs between 3 and 6. Consuming 2 of 4 letters gives uncovered 0.5 and
        // −4.5, so with freq 1000 and prior 0 the score is ln(1000) − 4.5 ≈ 2.41.
        if (item.consume < fullLen) {
            val uncovered = (fullLen - item.consume).toDouble() / fullLen
            s += (uncovered * 1.0 + 1.0) * -3.0
        }
        // Full-pinyin selection bonus: one pick adds ln(2) + 6 ≈ 6.69.
        if (!t9 && sel > 0) {
            s += ln(sel + 1.0) + 6.0
        }
        return s + pairBoost(item.text)
    }

    // 去重取每个文本的最高分，排序后叠模型残差（shadow 模式下只记录对比），最后截取前 limit 个。
    private fun rankPool(
        pool: List<PoolItem>,
        fullLen: Int,
        limit: Int = 120,
        inputKey: String = "",
        layout: RankContract.Layout? = null,
        t9: Boolean = false,
    ): List<PyCandidate> {
        // best, score and order are per-text maps. Items with the same text keep only their
        // highest-scoring one, and order records the first-seen position used to break ties.
        val best = HashMap<String, PoolItem>()
        val score = HashMap<String, Double>()
        val order = HashMap<String, Int>()
        val keys = ArrayList<String>()
        for (it in pool) {
            if (it.text.isEmpty()) continue
            val sc = unifiedScore(it, fullLen, t9)
            val cur = score[it.text]
            if (cur == null) {
                order[it.text] = keys.size
                keys.add(it.text)
                score[it.text] = sc
                best[it.text] = it
            } else if (sc > cur) {
                score[it.text] = sc
                best[it.text] = it
            }
        }
        keys.sortWith(compareByDescending<String> { score[it] }.thenBy { order[it] })
        // The learned model sees the base-sorted list. Its delta may be null (no layout or model,
        // a sensitive session, an error, or an all-zero model), while features can still be
        // returned for the snapshot.
        val pass = rankModelDelta(keys, best, score, order, fullLen, layout, inputKey)
        val delta = pass?.delta
        val shadow = delta != null && shadowMode
        // Pinned texts are only worked out when there is a delta to apply.
        val pinned = if (delta != null) rankPinned(keys, best, inputKey) else emptySet()
        if (delta != null && !shadow) {
            applyDelta(keys, score, order, delta, pinned)
        }
        // Variants are sunk after any model reorder, so the model cannot lift a variant back up.
        sinkVariants(keys, score, order)
        if (pass != null && layout != null) {
            // Snapshot of the first 32 texts and their features, used later by preferenceSamples.
            lastSnapshot = RankSnapshot(inputKey, layout, pass.features, keys.take(minOf(keys.size, 32)))
        }
        // Shadow mode applies the delta only to copies. The shown order stays the base order, and
        // the model's order is recorded for comparison.
        if (shadow) {
            val top = minOf(keys.size, 32)
            val shownOrder = keys.take(top)
            val shadowKeys = ArrayList(keys)
            val shadowScore = HashMap(score)
            applyDelta(shadowKeys, shadowScore, order, delta!!, pinned)
            sinkVariants(shadowKeys, shadowScore, order)
            lastShadow = ShadowRanking(inputKey, shownOrder, shadowKeys.take(top))
        }
        // Each returned consume is clipped so it never exceeds the input length.
        return keys.take(limit).map {
            PyCandidate(it, minOf(best[it]!!.consume, fullLen), corrected = best[it]!!.corrected)
        }
    }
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
        // Only the first MAX positions take part, and pinned texts keep their slots. With pinned
        // texts at 0 and 2, the movable ones are sorted by boosted score and written back into
        // slots 1, 3, 4… in that order.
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
            keys[i] = reordered[idx++]
        }
    }

    /** 不得被模型挪位的候选：词典命中、选过、口述过、本输入码下人工选过，或精选词频够高。 */
    private fun rankPinned(keys: List<String>, best: Map<String, PoolItem>, inputKey: String): Set<String> {
        val n = minOf(keys.size, MAX)
        // Texts picked under this exact input key count as manual picks for this session.
        val sessionManual = if (inputKey.isEmpty()) {
            null
        } else {
            synchronized(codeSel) { codeSel[inputKey]?.keys?.toSet() }
        }
        val pinned = HashSet<String>()
        for (i in 0 until n) {
            val k = keys[i]
            // A candidate is pinned by a dictionary hit, any recorded selection or dictation, a
            // pick under this key, or a curated frequency of at least 1 000 000.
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
        // head is a subList view, so clearing and refilling it rewrites the first n entries of
        // keys in place. Non-variants keep their order, and variants follow them within the first
        // 40.
        val head = keys.subList(0, n)
        val variants = variantKeys(head)
        if (variants.isEmpty()) return
        val variantOnes = head.filter { it in variants }
        val rest = head.filter { it !in variants }
        head.clear()
        head.addAll(rest + variantOnes)
    }

    /**
     * New evidence changes the rank features, so cached lists are dropped.
     */
    fun setRankEvidence(evidence: RankEvidence) {
        rankEvidence = evidence
        synchronized(cache) { cache.clear() }
    }

    internal fun currentRankEvidence(): RankEvidence = rankEvidence

    /**
     * A new session may change sensitivity or focus, and both affect ranking.
     */
    fun setInputSession(session: InputSession) {
        inputSession = session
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
            // Only chars in U+4E00–U+9FFF form segments, so '我的ABC朋友' gives [我的, 朋友].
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
            val rs = data.charReadings[ch] ?: return emptyList()
            // Readings multiply char by char but are cut to 4 after each char. Three readings on
            // each of two chars make 9 combinations, and only the first 4 are kept.
            cands = cands.flatMap { p -> rs.map { p + it } }.take(4)
        }
        return cands.filter { it.isNotEmpty() }.distinct()
    }

    /**
     * 装载个人词：按汉字段建立拼音索引；强学习词的段另记频次并建立简拼索引；装载后清缓存。
     */
    fun setPersonalWords(words: Collection<String>, strong: Map<String, Int> = emptyMap()) {
        // The arguments are kept so loadFull can replay them.
        personalWordsLast = words.toList()
        personalStrongLast = strong
        val pairs = ArrayList<Pair<String, String>>(words.size * 2)
        val strongSegs = HashMap<String, Int>()
        val abbrPairs = ArrayList<Pair<String, String>>()
        for (w in words) {
            val f = strong[w]
            // Mixed text is indexed per Han segment, so each segment can be typed on its own.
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
        // Replaces all personal indexes in data in one call.
        data.setPersonalEntries(pairs, strongSegs, abbrPairs)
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
            val firsts = rs.map { it[0] }.distinct()
            // Only 2–8 char words get keys, cut to 4 after each char like pinyinCandidatesOf. A
            // word whose chars read [zhong, chong] and [guo] gets the keys zg and cg.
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
    internal fun readingsForTest(w: String, code: String): List<String> = readingsFor(w, code) ?: emptyList()

    /** 拼音索引中的个人词条数。 */
    internal fun personalWordCount(): Int = data.personalByPy.values.sumOf { it.size }

    @Volatile private var rankModel: RankContract.Parameters? = null

    /**
     * A model change invalidates cached lists.
     */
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
        // The model runs only with a layout from the caller, a model set, at least two candidates
        // and a session that is not sensitive.
        if (layout == null) return null
        val model = this.rankModel ?: return null
        val n = minOf(keys.size, MAX)
        if (n <= 1) return null
        val session = inputSession
        if (session.sensitive) return null
        // Session id = focus token # revision # input key, shared by every candidate of this pass.
        val sessionId = "${session.focusToken}#${session.revision}#$inputKey"
        val delta = HashMap<String, Double>(n)
        val features = LinkedHashMap<String, DoubleArray>(n)
        val baselines = ArrayList<Pair<String, Double>>(n)
        val now = System.currentTimeMillis()
        try {
            for (i in 0 until n) {
                val k = keys[i]
                // A key without a pool item aborts the whole pass.
                val item = best[k] ?: return null
                val baseline = score[k] ?: 0.0
                val result = rankFeatures(item, baseline, fullLen, now, i, inputKey, layout, sessionId)
                // Items that RankFeatures rejects get no delta and no features, so applyDelta
                // leaves their scores as they are.
                if (!result.eligible) continue
                features[k] = result.features
                baselines.add(k to (score[k] ?: 0.0))
                delta[k] = RankContract.score(result.features, model, layout)
            }
        } catch (t: Throwable) {
            // Any throw from feature extraction or scoring falls back to the plain order.
            Log.w("PinyinEngine", "排序模型算分失败，本次退回原排序", t)
            return null
        }
        // A new pass invalidates the previous shadow record; rankPool sets a new one only in
        // shadow mode.
        lastShadow = null
        lastBaselines = baselines
        // An all-zero model yields no delta, but its features still feed the snapshot.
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
    /**
     * Time the context word was set; contextSnapshotOf accepts the word for 2000 ms after it.
     */
    private var contextWordAtMs = 0L

    /** A preference pair: features of the selected candidate against those of one shown before it. */
    class PreferenceSample(
        val layout: RankContract.Layout,
        val positive: DoubleArray,
        val negative: DoubleArray,
    )

    /** Pairs [selected] against up to [limit] candidates shown above it in the last snapshot for the same input key. */
    fun preferenceSamples(selected: String, buffer: String, t9: Boolean, limit: Int): List<PreferenceSample> {
        /**
         * Works only with the snapshot of the same normalized input.
         */
        val snapshot = lastSnapshot ?: return emptyList()
        if (snapshot.key != normalizeInputKey(buffer, t9)) return emptyList()
        /**
         * A selected text that was first, or not shown at all, yields no samples.
         */
        val selectedIndex = snapshot.shown.indexOf(selected)
        if (selectedIndex <= 0) return emptyList()
        val positive = snapshot.features[selected] ?: return emptyList()
        /**
         * Negatives are taken nearest-first: a text selected at index 3 with limit 2 is paired
         * against indices 2 and 1. Texts without features are skipped.
         */
        return snapshot.shown.subList(0, selectedIndex).reversed().take(limit).mapNotNull { negative ->
            snapshot.features[negative]?.let { PreferenceSample(snapshot.layout, positive, it) }
        }
    }

    /**
     * T9 keys keep only digits 2–9, so apostrophes do not split snapshots; letter keys are only
     * lowercased.
     */
    fun normalizeInputKey(buffer: String, t9: Boolean): String = if (t9) buffer.filter { it in '2'..'9' }
    else buffer.lowercase()

    /** Last recorded baselines, for calibration. */
    internal fun lastBaselinesForCalibration(): List<Pair<String, Double>> = lastBaselines

    /** Realigns the snapshot's and the shadow ranking's shown lists with [shown] for the same input key. */
    private fun resyncSnapshotShown(inputKey: String, shown: List<PyCandidate>) {
        // Called after the with* chain has reordered the list, so the snapshot's shown list
        // matches what the user sees, cut to its original size.
        val snapshot = lastSnapshot ?: return
        if (snapshot.key != inputKey) return
        lastSnapshot = RankSnapshot(
            snapshot.key,
            snapshot.layout,
            snapshot.features,
            shown.take(snapshot.shown.size).map(PyCandidate::text),
        )
        val shadow = lastShadow ?: return
        if (shadow.inputKey != inputKey) return
        val nextShown = shown.take(shadow.shown.size).map(PyCandidate::text)
        val old = shadow.shown.toHashSet()
        // The model order keeps the texts still shown, in the model's order. Texts that are newly
        // shown are inserted at their shown index, clamped to the list size.
        val model = shadow.modelOrder.filter(nextShown::contains).toMutableList()
        nextShown.forEachIndexed { index, text -> if (text !in old) model.add(index.coerceAtMost(model.size), text) }
        lastShadow = ShadowRanking(inputKey, nextShown, model.take(nextShown.size))
    }

    /** Test hook: clears snapshot, shadow ranking and baselines. */
    internal fun clearSnapshotForTest() { lastSnapshot = null; lastShadow = null; lastBaselines = emptyList() }

    /** Builds the ranking evidence for one pool item and extracts its features. */
    private fun rankFeatures(item: PoolItem, baseline: Double, fullLen: Int, now: Long, ordinal: Int,
        inputKey: String, layout: RankContract.Layout, sessionId: String): RankFeatures.Result {
        val evidence = rankEvidence
        val text = item.text
        // consume is clamped into 0..fullLen.
        val consume = minOf(maxOf(item.consume, 0), fullLen)
        val bound = RankFeatures.Evidence(
            text, inputKey, sessionId, now,
            1000L + now, parseTokensOf(inputKey, consume, layout),
            publicWordCount(text),
            evidence.personalCountOf(text) ?: selectionFreq[text]?.takeIf { it > 0 }?.toLong(),
            evidence.negativeCountOf(text), evidence.ageDaysOf(text, now),
            evidence.inDictionary(text), evidence.inPhrases(text),
            evidence.inVoice(text), evidence.inPasted(text),
            contextSnapshotOf(text, now),
        )
        val contextProof = bound.context?.let { RankFeatures.ContextProof(it.applicationId, it.editorId, it.revision) }
        // The last Candidate argument is true for items that did not cover the whole input and
        // null otherwise.
        return RankFeatures.extract(RankFeatures.Candidate(text, consume, baseline, null, if (item.consume < fullLen) true else null),
            RankFeatures.Options(inputKey, layout, ordinal, now, sessionId, inputSession.sensitive, bound, contextProof))
    }

    /** Context support for [text], only while the captured context word belongs to the current focus
     * and is at most 2 s old. */
    private fun contextSnapshotOf(text: String, now: Long): RankFeatures.ContextSnapshot? {
        val focus = inputSession.focusToken
        // The context word counts only while the focus captured with it is the current one and it
        // was set at most 2000 ms ago.
        if (focus.isEmpty() || focus != contextWordFocus || now - contextWordAtMs > 2_000L) return null
        val strength = contextStrengthOf(text) ?: return null
        // The focus token is split as application id ':' editor id. A token without ':' gives an
        // empty editor id and therefore no snapshot.
        val applicationId = focus.substringBefore(':')
        val editorId = focus.substringAfter(':', missingDelimiterValue = "")
        if (applicationId.isEmpty() || editorId.isEmpty()) return null
        return RankFeatures.ContextSnapshot(applicationId, editorId, inputSession.revision,
            contextWordAtMs, contextWordAtMs + 2_000L, strength)
    }

    /** Syllable tokens covering the first [consume] characters of a full-layout key, or null when
     * segmentation does not end exactly there. */
    private fun parseTokensOf(inputKey: String, consume: Int, layout: RankContract.Layout): List<RankFeatures.ParseToken>? {
        // Only the full layout is tokenized, and consume 0 gives null.
        if (layout != RankContract.Layout.FULL || consume <= 0) return null
        val tokens = ArrayList<RankFeatures.ParseToken>(8)
        var offset = 0
        for (syllable in segment(inputKey)) {
            if (syllable.isEmpty()) return null
            val end = offset + syllable.length
            if (end > consume) return null
            // The flag marks a single letter that is not itself a syllable, a bare initial. If
            // 'nihao' splits ni|hao, consume 2 gives the token [0,2), while consume 3 ends inside
            // hao and gives null.
            tokens += RankFeatures.ParseToken(offset, end, syllable.length == 1 && syllable !in data.syllables)
            offset = end
            if (offset == consume) return tokens
        }
        return null
    }

    /**
     * Splits [buffer] into pinyin syllables of up to 6 characters, preferring the fewest characters
     * left unmatched and then the fewest pieces; unmatched characters become single-character pieces.
     */
    fun segment(buffer: String): List<String> {
        val n = buffer.length
        if (n == 0) return emptyList()
        val cost = LongArray(n + 1)
        val next = IntArray(n + 1)
        for (i in n - 1 downTo 0) {
            // The default leaves buffer[i] unmatched at a cost of 1000 + 1, so any split with
            // fewer unmatched letters wins.
            next[i] = i + 1
            cost[i] = cost[i + 1] + 1000L + 1L
            // Longer syllables are tried first, so they win ties.
            for (j in minOf(n, i + 6) downTo i + 1) {
                // A syllable costs 1. j runs downward and only a strictly smaller cost replaces,
                // so the longest syllable wins ties. If xian, xi and an are syllables, 'xian' as
                // one piece (1) beats xi + an (2), and 'nih' becomes ni + h at 1 + 1001.
                if (buffer.substring(i, j) in data.syllables) {
                    val c = cost[j] + 1L
                    if (c < cost[i]) {
                        cost[i] = c
                        next[i] = j
                    }
                }
            }
        }
        val out = ArrayList<String>()
        var i = 0
        while (i < n) {
            out.add(buffer.substring(i, next[i]))
            i = next[i]
        }
        return out
    }

    fun displaySpelling(py: String): String {
        // segment returns empty only for empty input, so 'nihao' becomes "ni'hao".
        val segs = segment(py)
        return if (segs.isEmpty()) py else segs.joinToString("'")
    }

    fun candidates(buffer: String, limit: Int = 120): List<PyCandidate> {
        var result = candidates(buffer, limit, false)
        if (buffer.isNotEmpty()) {
            val k = buffer.lowercase()
            // Residential names, the last composed word and the context pick are layered on top of
            // the memoized list, in that order.
            result = withCtxPick26(withComposed26(withResidential(result, k, false), k), k)
        }
        return result
    }

    /**
     * 全拼核心：整串词（含模糊音键）、音节前缀词、未打完末音节的续接词、简拼、个人 / 领域 / 热词、
     * 首音节单字与整句解码一起入池，[rankPool] 统一排序，再叠简拼混输、上下文、量词、品牌与热词规则。
     * [t9] 为真时字母串来自九宫格解码（按九宫格记忆加权）。结果按输入缓存。
     */
    private fun candidates(buffer: String, limit: Int, t9: Boolean): List<PyCandidate> {
        if (!coreLoaded) return emptyList()
        // Non-letters such as apostrophes are dropped before lookup.
        val full = buffer.lowercase(Locale.ROOT).filter { it in 'a'..'z' }
        if (full.isEmpty()) return emptyList()
        // The key includes limit, the T9 flag and the sorted fuzzy rules, so each combination is
        // cached separately.
        val key = "k|$full|$limit|$t9|${fuzzyPairs.sorted()}"
        cached(key)?.let { return it }
        val len = full.length
        val sylls = segment(full)
        val pool = ArrayList<PoolItem>()
        // Dictionary hits also set dictionaryHit, which pins them against the learned model;
        // personal, domain and hot entries bring their own priors.
        fun addWords(py: String, consume: Int, prior: Double) {
            data.words[py]?.forEach { pool.add(PoolItem(it, consume, curatedFreq(it).toDouble(), prior, dictionaryHit = true)) }
            data.personalByPy[py]?.forEach {
                pool.add(PoolItem(it, consume, maxOf(freqOf(it), 1).toDouble(), personalStrongPrior(it, false)))
            }
            data.domainByPy[py]?.forEach { pool.add(PoolItem(it.text, consume, domainFreq(it).toDouble(), domainPrior(it))) }
            data.hotByPy[py]?.forEach { pool.add(PoolItem(it, consume, (data.hotFreq[it] ?: 0).toDouble(), 0.0)) }
        }
        // Whole-input words, fuzzy keys included; each consumes the full length.
        for (k in fuzzyKeysOf(full, sylls)) addWords(k, len, 0.0)
        // 前 j 个音节拼成的词，吃掉对应长度。
        var acc = ""
        // Prefix words over the first j syllables; the last syllable is left out because the whole
        // key is already covered. 'nihaoma' split ni|hao|ma adds words for 'ni' and 'nihao'. The
        // loop stops at the first piece that is not a syllable.
        for (j in 0 until sylls.size - 1) {
            acc += sylls[j]
            if (sylls[j] !in data.syllables) break
            addWords(acc, acc.length, 0.0)
        }
        // 末音节没打完（"nih"）：续接以整串开头的词键。
        if (sylls.isNotEmpty() && (sylls.last() !in data.syllables || len <= 2)) {
            // Continuation when the last piece is not a syllable or the input has at most two
            // letters. Up to 8 dictionary keys that start with the input, not counting the input
            // itself, are added with prior −1, so 'nih' can reach keys such as 'nihao'.
            var i = data.wordLowerBound(full)
            var keys = 0
            while (i < data.wordKeys.size && keys < 8 && data.wordKeys[i].startsWith(full)) {
                val k = data.wordKeys[i++]
                if (k != full) { keys++; addWords(k, len, -1.0) }
            }
        }
        // 简拼（首字母）键。
        for (k in fuzzyAbbrKeys(full)) {
            (data.abbr[k].orEmpty() + data.abbr26[k].orEmpty() + data.personalAbbrByPy[k].orEmpty()).forEach {
                // Every abbreviation source gets the same length-bonus prior.
                pool.add(PoolItem(it, len, freqOf(it).toDouble(), abbrExactLenBonus(len) - 4.0, abbreviation = true))
            }
        }
        // Hot words listed under the exact key.
        data.hotByKey[full]?.forEach { pool.add(PoolItem(it, len, (data.hotFreq[it] ?: 0).toDouble(), 0.0)) }
        // 首音节单字；只有一个首字母时给该字母的常用字。
        val head = sylls.firstOrNull().orEmpty()
        // Chars of the first syllable and of its fuzzy variants, 40 each. When the first piece is
        // a lone letter, the single-letter list for that letter is used instead.
        if (head in data.syllables) {
            for (s in listOf(head) + fuzzyCharSyllables(head)) {
                data.rankedChars(s).take(40).forEach { pool.add(PoolItem(it.toString(), head.length, charPoolFreq(it, s).toDouble(), 0.0)) }
            }
        } else if (head.length == 1) {
            singleLetterChars(head[0]).forEach { pool.add(PoolItem(it.toString(), 1, charPoolFreq(it, it.toString()).toDouble(), 0.0)) }
        }
        // 两个以上完整音节：整句解码（长串走全串 DP），已是池中词时不另加。
        if (sylls.size >= 2 && sylls.all { it in data.syllables }) {
            // Sentence decoding only for inputs of two or more syllables; from 6 letters on the
            // whole-string decoder is tried first. The result gets prior 12 but frequency 1, so ln
            // adds 0.
            val s = if (len >= 6) sentenceDecodeFull(full).ifEmpty { sentenceDecode(sylls) } else sentenceDecode(sylls)
            if (s.length >= 2 && pool.none { it.text == s }) pool.add(PoolItem(s, len, 1.0, 12.0))
        }
        val inputKey = normalizeInputKey(full, false)
        // Order of the post-passes: abbreviation mixing, context homophones, measure words, brand
        // placement, then demotion of full-only hot words.
        var ranked = rankPool(pool, len, limit, inputKey, RankContract.Layout.FULL, t9)
        if (abbrMixedShape(full, sylls)) ranked = withAbbrMixed(ranked, full, limit, true)
        ranked = withContext26(ranked, full)
        ranked = withClassifier(ranked, full, false)
        ranked = preferBrandSecond(ranked, full)
        ranked = demoteHotFullOnly(ranked, full, false)
        // resync runs before memo, so the snapshot describes the list that is cached and shown.
        resyncSnapshotShown(inputKey, ranked)
        memo(key, ranked)
        return ranked
    }

    /**
     * 九宫格核心。[head] 为空时：码表整码词、个人 / 领域词、简拼、码前缀词与音节单字入池，
     * [rankPool] 排序后依次叠热词缩略与模糊、整句 DP、长码整码词、按码选词记忆、可达单字、短码单字提前、内置学习词、
     * 短码上文、量词、整码优先、chatPin 钉选与 GBDT 重排。
     * 选了首音节 [head] 时只给以它开头的字母读法的全拼候选。
     */
    fun candidatesT9(digits: String, head: String = ""): List<PyCandidate> {
        if (!coreLoaded) return emptyList()
        // Only digits 2–9 are looked up, but the cache key uses the raw digits string, so
        // apostrophes still give separate cache entries.
        val seq = digits.filter { it in '2'..'9' }
        if (seq.isEmpty()) return emptyList()
        val limit = 120
        val key = "t|$digits|$head"
        cached(key)?.let { return it }
        if (head.isNotEmpty()) {
            // With a chosen head syllable, up to 6 letter hypotheses starting with it each go
            // through the full-pinyin path (limit 40, T9 weighting on), and the merged list is
            // deduplicated by text.
            val out = t9Hypotheses(seq, head).flatMap { candidates(it, 40, true) }.distinctBy { it.text }
            memo(key, out)
            return out
        }
        val n = seq.length
        val pool = ArrayList<PoolItem>()
        fun addCode(code: String, prior: Double) {
            // The frequency is the larger of the T9 table's and freqOf.
            data.t9Fast[code]?.forEach { pool.add(PoolItem(it.word, code.length, maxOf(it.freq, freqOf(it.word)).toDouble(), prior, dictionaryHit = true)) }
            data.personalByDigits[code]?.forEach {
                pool.add(PoolItem(it, code.length, maxOf(freqOf(it), 1).toDouble(), personalStrongPrior(it, false)))
            }
            data.domainByDigits[code]?.forEach { pool.add(PoolItem(it.text, code.length, domainFreq(it).toDouble(), domainPrior(it))) }
        }
        addCode(seq, 0.0)
        // Abbreviation keys are every combination of the digits' initial letters that exists in
        // data.abbr.
        for (k in t9AbbrKeys(seq)) data.abbr[k]?.forEach {
            pool.add(PoolItem(it, n, freqOf(it).toDouble(), abbrExactLenBonus(n) - 4.0, abbreviation = true))
        }
        data.personalAbbrByDigits[seq]?.forEach { pool.add(PoolItem(it, n, maxOf(freqOf(it), 1).toDouble(), personalStrongPrior(it, true))) }
        // Prefix words of 12 down to 2 digits, never the whole sequence, which addCode(seq)
        // already covered; each consumes its prefix length.
        for (p in minOf(n - 1, 12) downTo 2) addCode(seq.substring(0, p), 0.0)
        // 码首 1..6 位拼成的音节上的单字。
        for (p in 1..minOf(6, n)) {
            // Chars of every syllable spelled by the first 1–6 digits, 12 per syllable, each
            // consuming that many digits.
            data.sylByDigits[seq.substring(0, p)]?.forEach { syl ->
                data.rankedChars(syl).take(12).forEach { pool.add(PoolItem(it.toString(), p, charPoolFreq(it, syl).toDouble(), 0.0)) }
            }
        }
        val before = pool.size
        // Context chars are appended last, and injectedN lets t9RankFeatures find them as the tail
        // of the pool.
        injectContextChars(pool, seq)
        val injectedN = pool.size - before
        val inputKey = normalizeInputKey(seq, true)
        // The T9 post-chain: each step takes the previous output, so changing the order changes
        // which rule wins the top slots. GBDT runs last and sees the final list.
        var ranked = rankPool(pool, n, limit, inputKey, RankContract.Layout.T9, true)
        ranked = withHotAbbr(ranked, seq, limit)
        ranked = withHotDelta(ranked, seq, limit)
        ranked = withSentenceDp(ranked, seq, limit)
        ranked = withFullCodeWords(ranked, seq)
        ranked = withCodeMru(ranked, seq, limit)
        ranked = withReachableChars(ranked, seq, limit)
        ranked = withTopCharPromote(ranked, seq)
        ranked = withBuiltinLearned(ranked, seq)
        ranked = withShortContext(ranked, seq)
        ranked = withClassifier(ranked, seq, true)
        ranked = fullCoverFirst(ranked, seq)
        ranked = withT9ChatPin(ranked, seq)
        ranked = withT9Gbdt(ranked, seq, pool, injectedN)
        resyncSnapshotShown(inputKey, ranked)
        memo(key, ranked)
        return ranked
    }

    /** 双拼 14 键整码词：各完整读法下字数与音节数相同的词，按词频降序（同频按读法次序），(词, 读法)。 */
    internal fun dual14Exact(code: String): List<Pair<String, String>> {
        synchronized(dual14ExactCache) { dual14ExactCache[code]?.let { return it } }
        val rows = ArrayList<Triple<String, Int, String>>()
        // A reading of the code counts only when it splits into real syllables that rebuild it,
        // and a word must have as many chars as that reading has syllables.
        PictureDual14Decoder.spellings(code).forEachIndexed { i, py ->
            val segs = segment(py)
            if (segs.joinToString("") != py || !segs.all(::isSyllable)) return@forEachIndexed
            (data.words[py].orEmpty() + data.personalByPy[py].orEmpty() + data.domainByPy[py].orEmpty().map { it.text })
                .filter { it.length == segs.size }
                .forEach { rows.add(Triple(it, i, py)) }
        }
        // Sorted by freqOf, highest first, with ties in reading order; a word reached through
        // several readings keeps its first row.
        val out = rows.sortedWith(compareByDescending<Triple<String, Int, String>> { freqOf(it.first) }.thenBy { it.second })
            .distinctBy { it.first }.map { it.first to it.third }
        synchronized(dual14ExactCache) { dual14ExactCache[code] = out }
        return out
    }

    /** 双拼 14 键整码前缀查词：读法为词键前缀的词，(候选, 词键)，每个读法至多 8 个词键。 */
    internal fun dual14PrefixWords(code: String): List<Pair<PyCandidate, String>> {
        val out = ArrayList<Pair<PyCandidate, String>>()
        for (py in PictureDual14Decoder.spellings(code)) {
            var i = data.wordLowerBound(py)
            var keys = 0
            // Up to 8 dictionary keys starting with each reading, the reading itself included.
            while (i < data.wordKeys.size && keys < 8 && data.wordKeys[i].startsWith(py)) {
                val k = data.wordKeys[i++]
                keys++
                data.words[k]?.forEach { out.add(PyCandidate(it, code.length) to k) }
            }
        }
        return out
    }

    /** 同码词：完整读法 [py] 的词库词与九宫格码表中恰好读作 [py] 的词。 */
    internal fun dual14T9Words(py: String): List<String> {
        // T9 words under the digit form of py are kept only when their reading sequence for those
        // digits joins back to py exactly.
        val t9 = data.t9Fast[PinyinData.lettersToDigits(py)].orEmpty().map { it.word }
            .filter { readingsFor(it, py)?.joinToString("") == py }
        return (data.words[py].orEmpty() + t9).distinct()
    }

    /** 双拼 14 键整句：各完整读法的全拼整句 n-best 合并，按分降序去重，缓存于 [dual14DpCache]。 */
    internal fun dual14SentenceScored(code: String): List<T9SentenceAlt> {
        synchronized(dual14DpCache) { dual14DpCache[code]?.let { return it } }
        // At most 8 valid readings with 4 sentences each are merged by score; duplicates keep
        // their best score, and the top 8 remain.
        val out = PictureDual14Decoder.spellings(code).asSequence()
            .filter { py -> segment(py).let { s -> s.joinToString("") == py && s.all(::isSyllable) } }
            .take(8)
            .flatMap { sentenceDecodeFullScored(it, 4) }
            .sortedByDescending { it.score }
            .distinctBy { it.text }
            .take(8).toList()
        synchronized(dual14DpCache) { dual14DpCache[code] = out }
        return out
    }

    /** 挂上上下文 LM 源（T9LmLoader 装好模型后调用），旧候选与 DP 槽作废。 */
    fun setLmSource(src: T9LmSource) {
        // A new LM source makes cached lists and DP lattices stale.
        lmSource = src
        synchronized(cache) { cache.clear() }
        clearDpSlots()
    }

    /** 完整词库装好后重挂已设的 LM 源（先于全量库挂上时），让依赖词库的缓存按新词库重建。 */
    private fun attachTestLm() {
        lmSource?.let { setLmSource(it) }
    }

    /** LM 上下文：当前焦点下最近的句内种子（[setContextWord] 记下的末 8 字），焦点不符时为空。 */
    internal fun lmCtx(): String =
        if (inputSession.focusToken.isNotEmpty() && inputSession.focusToken == contextWordFocus) lmTail else ""

    /** 九宫格 chatPin：按 pinyin_t9_chat_pin.json 把该码的词依次钉到前几位；当前位上的词在其标签里时保位。 */
    private fun withT9ChatPin(out: List<PyCandidate>, code: String): List<PyCandidate> {
        // Each pin is (word, keep set). Pins [(A,{X}), (B,{})] over [X, Y, B]: slot 0 holds X,
        // which is in A's keep set, so X stays; B then moves to slot 1, giving [X, B, Y]. A pinned
        // word not in the list is inserted as a new candidate.
        val pins = data.t9ChatPin[code] ?: return out
        val res = out.toMutableList()
        var slot = 0
        for ((w, keep) in pins) {
            if (slot >= res.size + 1) break
            if (res.getOrNull(slot)?.text in keep) { slot++; continue }
            val i = res.indexOfFirst { it.text == w }
            val c = if (i >= 0) res.removeAt(i) else PyCandidate(w, code.length)
            res.add(minOf(slot, res.size), c)
            slot++
        }
        return res
    }

    /** 九宫格 GBDT 逐候选特征，名单与顺序见 [T9RankModel.FEATURES]。 */
    private fun t9RankFeatures(list: List<PyCandidate>, seq: String, pool: List<PoolItem>, injectedN: Int): List<DoubleArray> {
        // Features that other code reads by index: 1 log curated frequency, 6 log selection count,
        // 7 personal word on this code, 21 non-Han, corrected or context-injected, 23 a first
        // candidate that is not an exact full reading.
        val learned = data.t9Learned[seq]?.first
        val prior = HashMap<String, Double>()
        // Highest prior each text received in the pool.
        for (p in pool) if (p.prior > (prior[p.text] ?: Double.NEGATIVE_INFINITY)) prior[p.text] = p.prior
        val injected = pool.takeLast(injectedN).mapTo(HashSet()) { it.text }
        val last = contextWord.lastOrNull()?.toString()
        // Log frequency of the current head; feature 18 is each candidate's log frequency minus
        // this.
        val f0 = ln1p(curatedFreq(list.firstOrNull()?.text ?: "", false).toDouble())
        return list.mapIndexed { i, c ->
            val t = c.text
            val lf = ln1p(curatedFreq(t, false).toDouble())
            val full = c.consume >= seq.length
            val han = t.all { it in '\u4e00'..'\u9fff' }
            doubleArrayOf(
                i.toDouble(), lf, t.length.toDouble(), c.consume.toDouble() / seq.length,
                if (full && isFullReading(t, seq, true)) 1.0 else 0.0, if (t == learned) 1.0 else 0.0,
                ln1p(selectionCount(t).toDouble()), if (data.personalByDigits[seq]?.contains(t) == true) 1.0 else 0.0,
                if (data.domainByDigits[seq]?.any { it.text == t } == true) 1.0 else 0.0,
                ln1p((data.hotFreq[t] ?: 0).toDouble()), if (t in brandWords) 1.0 else 0.0,
                ln1p((last?.let { data.bi[it]?.get(t.take(1)) } ?: 0).toDouble()),
                ln1p((data.ctxNext[contextWord]?.get(t) ?: 0).toDouble()),
                if (c.corrected) 1.0 else 0.0, if (c.phrase) 1.0 else 0.0, if (c.pred) 1.0 else 0.0,
                prior[t] ?: 0.0, if (t in injected) 1.0 else 0.0, lf - f0,
                (readingsFor(t, seq)?.size ?: 0).toDouble(), if (t.length == 1) 1.0 else 0.0,
                if (!han || c.corrected || t in injected) 1.0 else 0.0, if (c.en) 1.0 else 0.0,
                if (i == 0 && !(full && isFullReading(t, seq, true))) 1.0 else 0.0,
            )
        }
    }

    /** 第 [i] 位不参与重排：九宫格学到的词、用户在此码选过的词、个人词或纠错候选。 */
    private fun withT9GbdtPinned(feats: List<DoubleArray>, out: List<PyCandidate>, learned: String?, i: Int): Boolean {
        val c = out[i]
        // A slot is pinned when it holds the built-in learned word, has a selection count (feature
        // 6), is a personal word (feature 7) or is a typo correction.
        return c.text == learned || feats[i][6] > 0.0 || feats[i][7] > 0.0 || c.corrected
    }

    /** 按模型分重排 [slots] 所指位置：最高分须比原占首位的候选高出 [margin] 才动，其余位置不变。 */
    private fun withT9GbdtReorder(
        start: Int, feats: List<DoubleArray>, out: List<PyCandidate>, slots: List<Int>, scores: DoubleArray, margin: Double,
    ): List<PyCandidate> {
        if (slots.size < 2 || feats.size < slots.size) return out
        // Slots are re-sorted by score. Nothing moves unless the best is not the first slot and
        // beats it by the margin: with margin 1.5, scores [2.0, 3.2] keep the order, while [2.0,
        // 3.6] put the second first.
        val order = slots.indices.sortedByDescending { scores[it] }
        if (order.first() == 0 || scores[order.first()] - scores[0] < margin) return out
        val res = out.toMutableList()
        slots.forEachIndexed { k, at -> if (at >= start) res[at] = out[slots[order[k]]] }
        return res
    }

    /** 不吃 Hot 上浮的词（热度只反映一时的话题，不该盖过日常用字）。 */
    private val HOT_NO_LIFT: Set<String> = emptySet()

    // Last full-sentence N-best, keyed by input, k, dictionary identity and [dpGen].
    @Volatile private var fullNbMemo: Pair<String, List<T9SentenceAlt>>? = null

    // Abbreviation-mixed shape ("男友kl"): a 3..20-letter key split into at least two tokens that join
    // back to the key, each token either a known syllable or a single consonant (pinyin initial), with at
    // least one such initial.
    private fun abbrMixedShape(full: String, sylls: List<String>): Boolean {
        val L = full.length
        // Needs 3–20 letters and at least two tokens that join back to the key, each a syllable or
        // a one-consonant initial, with at least one initial. 'nanyoukl' split nan|you|k|l
        // qualifies; 'nanyou' does not.
        if (L !in 3..20 || sylls.size < 2 || sylls.joinToString("") != full) return false
        var hasI = false
        for (tk in sylls) {
            if (tk.length == 1 && tk[0] in "bcdfghjklmnpqrstwxyz") { hasI = true; continue }
            if (tk !in data.syllables) return false
        }
        return hasI
    }

    /**
     * Abbreviation-mixed promotion ("男友kl" → "男友看了"). The best decode of [full] (at least 2 chars,
     * not already in [ranked]) leads the list when [ranked] is empty, or when it has at least 3 chars,
     * [takeover] is set and the current leader is a single char. Otherwise a run of at least 3 chars is
     * inserted at index 1, and shorter runs are dropped. Further decodes of at least 3 chars (up to 10
     * when the run leads, else 2) follow from index 3 on. The result is cut to [limit].
     */
    private fun withAbbrMixed(
        ranked: List<PyCandidate>, full: String, limit: Int, takeover: Boolean
    ): List<PyCandidate> {
        // Example without the lead case: with 5 ranked items and a 4-char best decode, inject = 1
        // and insertAt = 3. The result is ranked[0], the decode, ranked[1], up to 2 further
        // decodes, then ranked[2..].
        val alts = abbrMixedDecodeNbest(full, 10)
        val run = alts.firstOrNull() ?: return ranked
        val seen = HashSet(ranked.map { it.text })
        // A decode that is already shown, or shorter than 2 chars, changes nothing.
        if (run.length < 2 || !seen.add(run)) return ranked
        val lead = ranked.isEmpty() ||
            (ranked[0].text.length == 1 && run.length >= 3 && takeover)
        if (!lead && run.length < 3) return ranked
        val inject = if (lead) 0 else minOf(1, ranked.size)
        val drop = alts.drop(1).filter { it.length >= 3 && seen.add(it) }
        val compounds = drop.take(if (inject == 0) 10 else 2).map { PyCandidate(it, full.length) }
        // Index from which the further decodes are placed.
        val insertAt = maxOf(inject + 1, 3)
        val out = ArrayList<PyCandidate>(ranked.size + compounds.size + 1)
        out.addAll(ranked.subList(0, minOf(inject, ranked.size)))
        out.add(PyCandidate(run, full.length))
        val tail = ranked.subList(minOf(inject, ranked.size), ranked.size)
        val keep = minOf(insertAt - inject - 1, tail.size)
        out.addAll(tail.subList(0, keep))
        out.addAll(compounds)
        out.addAll(tail.subList(keep, tail.size))
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /** Beam decode (K texts per position) of a 3..20-letter key that mixes full syllables, word and
     *  abbreviation hits and bare initials; returns the [n] best texts. */
    private fun abbrMixedDecodeNbest(full: String, n: Int): List<String> {
        val L = full.length; if (L !in 3..20) return emptyList()
        val K = 10
        val st = Array(L + 1) { ArrayList<Pair<Double, String>>(K) }
        // Each position keeps at most K texts. A repeated text only raises its score, and a full
        // position lets a new text replace its lowest entry only when the new one scores higher.
        fun push(q: Int, sc: Double, txt: String) {
            val lst = st[q]
            for (i in lst.indices) if (lst[i].second == txt) {
                if (sc > lst[i].first) lst[i] = Pair(sc, txt); return
            }
            if (lst.size < K) { lst.add(Pair(sc, txt)); return }
            var mi = 0
            for (i in 1 until lst.size) if (lst[i].first < lst[mi].first) mi = i
            if (sc > lst[mi].first) lst[mi] = Pair(sc, txt)
        }
        // Sentence-final particles at the very start are penalised.
        fun lm(prev: String, seg: String): Double {
            var s = 0.0
            if (prev.isEmpty() && seg[0] in "\u5417\u5462\u5427\u561b\u54af\u55bd\u5566") s -= 2.0
            s += segmentLmScore(seg, prev.lastOrNull()?.toString() ?: "", if (prev.length >= 2) prev[prev.length - 2].toString() else "")
            return s
        }
        // Word edges score effective log probability plus the context LM, a length bonus for 2+
        // chars, and a flat offset for non-dictionary sources.
        fun wordEdge(q: Int, st0: Pair<Double, String>, w: String, off: Double) =
            push(q, st0.first + logEffProb(w) + lm(st0.second, w) + (if (w.length >= 2) w.length.toDouble() else 0.0) - off, st0.second + w)
        st[0].add(Pair(0.0, ""))
        for (p in 0 until L) {
            for (st0 in st[p].toList()) {
                // Word edges of 2..8 letters; abbreviation, mixed and hot-phrase hits pay a flat penalty.
                for (q in (p + 2)..minOf(L, p + 8)) {
                    // Word-like edges span 2–8 letters; abbreviation, mixed and hot hits pay 2.5
                    // more than dictionary words.
                    val k = full.substring(p, q)
                    data.words[k]?.take(6)?.forEach { wordEdge(q, st0, it, 0.0) }
                    data.abbr[k]?.take(16)?.forEach { wordEdge(q, st0, it, 2.5) }
                    data.mixedTop[k]?.take(6)?.forEach { wordEdge(q, st0, it, 2.5) }
                    data.hotByKey[k]?.take(6)?.forEach { wordEdge(q, st0, it, 2.5) }
                }
                // Single-syllable edges, longest syllable first: up to 6 chars each, the preferred char
                // gets a bonus that is larger at the end of the key.
                for (l in minOf(6, L - p) downTo 1) {
                    val syl = full.substring(p, p + l)
                    if (syl !in data.syllables) continue
                    val q = p + l
                    val pref = preferredCharForSyllable(syl)
                    val cs = data.chars[syl] ?: continue
                    cs.take(6).forEach { ch ->
                        val c = ch.toString()
                        // Bonus for the char equal to preferredCharForSyllable's result: 2.0 when
                        // the syllable ends the key, 0.5 elsewhere.
                        val lpb = if (c == pref) { if (q == L) 2.0 else 0.5 } else 0.0
                        push(q, st0.first + logUniProb(c) + lm(st0.second, c) + lpb, st0.second + c) }
                }
                // Bare-initial edges (penalised): up to 6 priority / single-letter chars for the initial.
                // The tone char of a final initial (else the first pool char) gets a bonus, and the tone
                // char is added even when it is outside those 6.
                run tail@{
                    // A bare initial at p consumes one letter and pays 4. The tail tone char of a
                    // final initial, or else the first of the up to 6 pooled chars, gets +2.
                    val full2 = full[p]; val head = priorityCharsForInitial(full2) + singleLetterChars(full2).joinToString("")
                    val prio = head.toList().distinct().take(6)
                    val engPick = if (p + 1 == L) tailToneCharForInitial(full2) else ""
                    val picks = engPick.ifEmpty { prio.firstOrNull()?.toString() ?: "" }
                    for (ch in prio) {
                        val c = ch.toString()
                        push(p + 1, st0.first + logUniProb(c) + lm(st0.second, c) + (if (c == picks) 2.0 else 0.0) - 4.0, st0.second + c)
                    }
                    val pi = if (engPick.isNotEmpty()) prio.indexOf(engPick[0]) else -1
                    // The tone char is pushed on its own only when it is not already among the
                    // pooled chars.
                    if (engPick.isNotEmpty() && (pi < 0 || pi >= prio.size))
                        push(p + 1, st0.first + logUniProb(engPick) + lm(st0.second, engPick) + 2.0 - 4.0, st0.second + engPick)
                }
            }
        }
        // The n best complete texts that cover the whole key.
        return st[L].sortedByDescending { it.first }.take(n).map { it.second }
    }

    /** Whole-input sentence decode of a 6..64-letter full key: best path over word edges, hot-phrase
     *  edges and single-syllable edges (unigram prob + LM). Empty when out of range or unreachable. */
    private fun sentenceDecodeFull(full: String): String {
        val len = full.length
        // Only 6–64 letters. This is a single-best pass where score[q] and text[q] hold the best
        // path covering full[0,q).
        if (len < 6 || len > 64) return ""
        val score = DoubleArray(len + 1) { Double.NEGATIVE_INFINITY }
        val text = arrayOfNulls<String>(len + 1)
        score[0] = 0.0
        text[0] = ""
        // Sentence-final particles at the very start are penalised.
        fun lm(prefix: String, seg: String): Double {
            val head = if (prefix.isEmpty() && seg[0] in "\u5417\u5462\u5427\u561b\u54af\u55bd\u5566") -2.0 else 0.0
            val p1 = prefix.lastOrNull()?.toString() ?: ""
            val p2 = if (prefix.length >= 2) prefix[prefix.length - 2].toString() else ""
            return segmentLmScore(seg, p1, p2) + head
        }
        fun relax(q: Int, sc: Double, t: String) {
            if (sc > score[q]) {
                score[q] = sc
                text[q] = t
            }
        }
        for (p in 0 until len) {
            val prefix = text[p] ?: continue
            // Word and hot edges span 2–12 letters.
            for (q in (p + 2)..minOf(len, p + 12)) {
                val sub = full.substring(p, q)
                val ws = data.words[sub]
                ws?.take(6)?.forEach { w ->
                    relax(q, score[p] + logEffProb(w) + lm(prefix, w) + (if (w.length >= 2) w.length.toDouble() else 0.0), prefix + w)
                }
                // Hot phrases not already among the word hits, only under their own primary key.
                data.hotByKey[sub]?.take(4)?.forEach { w ->
                    if (ws?.contains(w) != true && data.primaryKey(w) == sub)
                        relax(q, score[p] + logEffProb(w) + lm(prefix, w) + w.length, prefix + w)
                }
            }
            for (l in minOf(6, len - p) downTo 1) {
                val syl = full.substring(p, p + l)
                if (syl !in data.syllables) continue
                val q = p + l
                val pref = preferredCharForSyllable(syl)
                data.chars[syl]?.take(6)?.forEach { c ->
                    val ch = c.toString()
                    val pb = if (ch == pref) { if (q == len) 2.0 else 0.5 } else 0.0
                    relax(q, score[p] + logUniProb(ch) + lm(prefix, ch) + pb, prefix + ch)
                }
            }
        }
        // Empty when no path reaches the end.
        return text[len] ?: ""
    }

    /** Texts of the full-sentence N-best for [full]. */
    internal fun sentenceDecodeFullNbest(full: String, k: Int): List<String> =
        sentenceDecodeFullScored(full, k).map { it.text }

    /** Full-sentence N-best for [full], memoized for the last key (input, k, dictionary and [dpGen]). */
    internal fun sentenceDecodeFullScored(full: String, k: Int): List<T9SentenceAlt> {
        // The key includes the dictionary size, the data instance and dpGen, so a reload or a DP
        // clear misses the memo.
        val key = "$full|$k|${data.words.size}|${System.identityHashCode(data)}|$dpGen"
        fullNbMemo?.let { if (it.first == key) return it.second }
        val r = sentenceDecodeFullScoredRun(full, k)
        fullNbMemo = Pair(key, r)
        return r
    }

    private fun sentenceDecodeFullScoredRunLm(prefix: String, seg: String): Double {
        var s = 0.0
        val last = prefix.lastOrNull()?.toString() ?: ""
        val prev2 = if (prefix.length >= 2) prefix[prefix.length - 2].toString() else ""
        s += segmentLmScore(seg, last, prev2)
        // Penalises a path whose first char is one of the listed particles.
        if (prefix.isEmpty() && "吗呢吧嘛咯喽啦".contains(seg[0])) s -= 2.0
        return s
    }

    private fun sentenceDecodeFullScoredRunPush(
        c: Array<ArrayList<Pair<Double, String>>>,
        k: Int,
        q: Int,
        sc: Double,
        t: String,
    ) {
        // A text already at q only raises its score. Otherwise it joins while fewer than k are
        // held, or replaces the lowest-scoring text it beats.
        val idx = c[q].indexOfFirst { it.second == t }
        if (idx >= 0) {
            if (sc > c[q][idx].first) c[q][idx] = sc to t
            return
        }
        if (c[q].size < k) c[q].add(sc to t)
        else {
            var mi = 0
            for (j in 1 until c[q].size) if (c[q][j].first < c[q][mi].first) mi = j
            if (sc > c[q][mi].first) c[q][mi] = sc to t
        }
    }

    /**
     * 整段 [full] 多路 beam（只走词库连续切分与逐字，不用 [t9DecodeScored] 散拼拼长句）。
     * 逐字链上，字为本音首选时加 0.5，若落在整句最后一字则改加 2。
     */
    private fun sentenceDecodeFullScoredRun(full: String, k: Int): List<T9SentenceAlt> {
        val n = full.length
        if (n !in 6..64 || k < 1) return emptyList()
        // c[p] holds up to k (score, text) paths that cover full[0,p).
        val c = Array(n + 1) { ArrayList<Pair<Double, String>>(k + 1) }
        c[0].add(0.0 to "")
        for (p in 0 until n) {
            if (c[p].isEmpty()) continue
            for ((s, t) in c[p].toList()) {
                var q2 = p + 2
                for (q in q2..min(n, p + 12)) {
                    val k2 = full.substring(p, q)
                    val ex = data.words[k2]
                    if (ex != null) {
                        for (w in ex.take(6)) {
                            val sc = s + logEffProb(w) + sentenceDecodeFullScoredRunLm(t, w) +
                                if (w.length >= 2) w.length.toDouble() else 0.0
                            sentenceDecodeFullScoredRunPush(c, k, q, sc, t + w)
                        }
                    }
                    // Hot phrases are added only when they are missing from the dictionary hits
                    // and this substring is their primary key.
                    data.hotByKey[k2]?.take(4)?.forEach { h ->
                        if (ex == null || !ex.contains(h)) {
                            if (data.primaryKey(h) == k2) {
                                val sc = s + logEffProb(h) + sentenceDecodeFullScoredRunLm(t, h) + h.length
                                sentenceDecodeFullScoredRunPush(c, k, q, sc, t + h)
                            }
                        }
                    }
                }
                for (len in min(6, n - p) downTo 1) {
                    val syl = full.substring(p, p + len)
                    if (syl !in data.syllables) continue
                    val q = p + len
                    val pref = preferredCharForSyllable(syl)
                    for (ch in data.chars[syl]?.take(6).orEmpty()) {
                        val cs = ch.toString()
                        val pb = if (cs == pref) { if (q == n) 2.0 else 0.5 } else 0.0
                        sentenceDecodeFullScoredRunPush(c, k, q, s + logUniProb(cs) + sentenceDecodeFullScoredRunLm(t, cs) + pb, t + cs)
                    }
                }
            }
        }
        // All paths that reach the end, best first.
        return c[n].sortedByDescending { it.first }.map { (sc, t) -> T9SentenceAlt(t, sc) }
    }

    /** 句尾语气词：按声母取对应的字。 */
    private fun tailToneCharForInitial(c: Char): String = when (c) {
        'm' -> "吗"
        'n' -> "呢"
        'b' -> "吧"
        'l' -> "了"
        else -> ""
    }

    /**
     * 整段全拼音节 → DP 选最优句，兼顾词库整词与逐字衔接的语言模型分。
     */
    private fun sentenceDecode(sylls: List<String>): String {
        val n = sylls.size
        if (n == 0) return ""
        // dp[i] is the best score covering the first i syllables, and path[i] the matching text.
        val dp = DoubleArray(n + 1) { -1e18 }
        val path = arrayOfNulls<String>(n + 1)
        dp[0] = 0.0
        path[0] = ""
        for (i in 0 until n) {
            if (path[i] == null) continue
            val prev = path[i]!!
            val lastC = prev.lastOrNull()?.toString() ?: ""
            val prevPrevC = if (prev.length >= 2) prev[prev.length - 2].toString() else ""
            val maxLen = min(8, n - i)
            // 多字整词：逐步延伸（含 k=1），词频起算 + LM 缝接 → 与逐字链只在「更顺」时胜出
            for (k in 1..maxLen) {
                val key = sylls.subList(i, i + k).joinToString("")
                val cands = data.words[key] ?: continue
                for (w in cands.take(4)) {
                    if (w.length != k) continue
                    val fw = freqOf(w)
                    // Word edges over k syllables accept only words of exactly k chars. Known
                    // words earn 2.4 per syllable, unknown ones a flat 2.4, so a frequent
                    // two-syllable word gets +4.8 on top of its LM score, which per-char paths
                    // lack.
                    val unique = if (fw > 0) 2.4 * k else 2.4
                    val state = dp[i] + segmentLmScore(w, lastC, prevPrevC) + unique
                    if (state > dp[i + k]) {
                        dp[i + k] = state
                        path[i + k] = path[i] + w
                    }
                }
            }
            // 逐字：每个音节取 [rankedChars] 前 6 字
            for (ch in data.rankedChars(sylls[i]).take(6)) {
                val cs = ch.toString()
                // Per-char edges carry only LM fluency.
                val addC = segmentLmScore(cs, lastC, prevPrevC)
                val st2 = dp[i] + addC
                if (st2 > dp[i + 1]) {
                    dp[i + 1] = st2
                    path[i + 1] = path[i] + cs
                }
            }
        }
        return path[n] ?: ""
    }

    /**
     * Sums per-char log probabilities: a char with no previous char uses the unigram, and later
     * chars use the three-char estimate with the two chars before them.
     */
    private fun segmentLmScore(seg: String, prevChar: String, prev2Char: String = ""): Double {
        var s = 0.0
        var a = prev2Char
        var b = prevChar
        for (i in seg.indices) {
            val cur = seg[i].toString()
            s += if (b.isEmpty()) logUni(cur) else logTri(a, b, cur)
            a = b
            b = cur
        }
        return s
    }

    // ── T9 ───────────────────────────────────────────────────────────────

    /** [t9DecodeUncached] 实际计算次数；缓存命中不增 */
    private var t9DecodeComputes = 0

    private fun t9InitialLetters(digit: Char): String {
        // Keeps only letters that begin at least one syllable; other letters are never offered as
        // bare initials.
        val letters = PinyinData.DIGIT_TO_LETTERS[digit] ?: return ""
        return letters.filter { l -> data.syllables.any { it.startsWith(l) } }
    }

    private fun pushT9Path(layer: MutableList<T9Beam>, from: T9Beam, seg: String, isSyllable: Boolean, longCode: Boolean) {
        val ch = if (isSyllable) bestCharForSyllable(seg, longCode) else seg
        if (ch.isEmpty()) return
        // Extends a beam by one segment. A syllable is scored through its best char, and a raw
        // letter stands for itself and pays 2.5. The score is logBi from the beam's last char, or
        // the unigram at the start.
        var add = if (from.last.isNotEmpty()) logBi(from.last, ch) else logUni(ch)
        if (!isSyllable) add -= 2.5
        layer.add(
            T9Beam(
                letters = from.letters + seg,
                last = ch,
                score = from.score + add,
                head = from.head.ifEmpty { seg },
            )
        )
    }

    private fun t9DecodeScored(digits: String): List<T9Beam> {
        // A cache hit returns the same list instance.
        synchronized(t9BeamCache) { t9BeamCache[digits]?.let { return it } }
        return t9DecodeUncached(digits).also { res ->
            synchronized(t9BeamCache) { t9BeamCache[digits] = res }
        }
    }

    private fun t9DecodeUncached(digits: String): List<T9Beam> {
        synchronized(t9BeamCache) { t9DecodeComputes++ }
        val n = digits.length
        if (n == 0) return emptyList()
        val beam = 12
        // Codes over 10 digits use data.rankedChars order for syllable chars.
        val longCode = n > 10
        val c = Array(n + 1) { ArrayList<T9Beam>() }
        c[0].add(T9Beam("", "", 0.0, ""))
        for (p in 0 until n) {
            if (c[p].isEmpty()) continue
            // A position is trimmed only when it is about to be expanded, so beams are cut where
            // they fan out.
            if (c[p].size > beam) {
                // 只在超宽时裁剪
                val trimmed = c[p].sortedByDescending { it.score }.take(beam)
                c[p].clear()
                c[p].addAll(trimmed)
            }
            // An apostrophe passes all states through unchanged and consumes one position.
            if (digits[p] == '\'') {
                c[p + 1].addAll(c[p])
                continue
            }
            for (st in c[p].toList()) {
                // Each state branches into up to 6 syllables for every digit span of 1–6, plus
                // every bare initial letter of the current digit.
                for (len in 1..min(6, n - p)) {
                    val sub = digits.substring(p, p + len)
                    data.sylByDigits[sub]?.take(6)?.forEach { syl ->
                        pushT9Path(c[p + len], st, syl, true, longCode)
                    }
                }
                for (l in t9InitialLetters(digits[p])) {
                    pushT9Path(c[p + 1], st, l.toString(), false, longCode)
                }
            }
        }
        // Up to 36 complete beams, best first.
        return c[n].sortedByDescending { it.score }.take(beam * 3)
    }

    fun t9Decode(digits: String): List<String> {
        val out = mutableListOf<String>()
        val seen = HashSet<String>()
        for (b in t9DecodeScored(digits)) {
            // At most 12 distinct letter strings, in beam order.
            if (out.size >= 12) break
            if (seen.add(b.letters)) out.add(b.letters)
        }
        return out
    }

    fun t9Heads(digits: String): List<String> {
        if (!coreLoaded) return emptyList()
        // '\'' 分段后不做整串首词推断
        val d = digits.substringBefore('\'').filter { it in '2'..'9' }
        if (d.isEmpty()) return emptyList()
        // Only the part before the first apostrophe is decoded for heads.
        val base = t9HeadsRaw(d)
        // With an apostrophe anywhere before the end, the raw beam heads are returned without
        // preferring the displayed spelling.
        if (digits.trimEnd('\'').contains('\'')) return base
        val lead = t9Spelling(digits).substringBefore('\'')
        // Otherwise the head of the displayed spelling moves to the front when it is present but
        // not already first.
        return if (lead in base && base.firstOrNull() != lead) listOf(lead) + base.filter { it != lead } else base
    }

    private fun t9HeadsRaw(d: String): List<String> {
        val heads = linkedSetOf<String>()
        for (b in t9DecodeScored(d)) {
            heads.add(b.head)
        }
        return heads.toList()
    }

    internal fun t9HeadsRawForTest(digits: String): List<String> =
        t9HeadsRaw(digits.substringBefore('\'').filter { it in '2'..'9' })
    /** 取 [code] 精确对应的全拼读音词（≥2 字），按词频降序取前 [k] 个。 */
    private fun t9ExactFullTop(code: String, k: Int): List<Pair<String, Int>> {
        val seen = HashSet<String>()
        val out = ArrayList<Pair<String, Int>>()
        fun add(w: String) {
            // Only words of 2+ chars whose readings tile the code exactly, each word once.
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
        // Only codes of 4–14 digits from 2–9.
        if (digits.length !in 4..14 || digits.any { it !in '2'..'9' }) return emptyList()
        val codes = LinkedHashSet<String>()
        // 重复按键：去掉其中一个。
        for (i in 1 until digits.length) {
            // Doubled key: dropping one copy of a repeated digit, so '6444' gives '644'.
            if (digits[i] == digits[i - 1]) codes.add(digits.removeRange(i, i + 1))
        }
        // 相邻两键互换。
        for (i in 0 until digits.length - 1) {
            // Swapping neighbours that differ, so '6444' gives '4644'.
            if (digits[i] != digits[i + 1]) {
                codes.add(digits.substring(0, i) + digits[i + 1] + digits[i] + digits.substring(i + 2))
            }
        }
        // 邻键替换。
        for (i in digits.indices) {
            // Each digit replaced by each of its keypad neighbours.
            T9_NEIGHBORS[digits[i] - '0'].forEach { n ->
                codes.add(digits.substring(0, i) + n + digits.substring(i + 1))
            }
        }
        // The typed code itself is never a variant.
        codes.remove(digits)
        // Positions in the insertion-ordered set tag each code: before delStart come
        // substitutions, swaps and doubled keys, up to insStart deletions, and after it
        // insertions. A deletion already produced as a doubled key keeps its earlier tag.
        val delStart = codes.size
        // 删除与前后键相邻的多按键。
        for (i in digits.indices) {
            val nb = T9_NEIGHBORS[digits[i] - '0']
            // A digit is only deleted when it sits next to one of its own neighbours, as if the
            // press slipped onto an adjacent key.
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
                // At most 128 insertion codes. break leaves only the inner loop, but once the cap
                // is reached every later position breaks at once.
                if (codes.size >= insStart + 128) break
                val c = digits.substring(0, i) + k + digits.substring(i)
                if (c != digits) codes.add(c)
            }
        }
        // e0 is the best exact-reading frequency on the typed code, taken from its own table or
        // from full-cover candidates already listed.
        val own = t9ExactFullTop(digits, 1)
        var e0 = own.firstOrNull()?.second ?: 0
        for (c in list) {
            if (c.emojiTrigger == null && c.consume >= digits.length && c.text.length >= 2 &&
                isFullReading(c.text, digits, true)
            ) {
                e0 = maxOf(e0, freqOf(c.text))
            }
        }
        // 原码本身已有足够常用的词时不纠错。
        if (e0 >= typoSkipE0) return emptyList()
        val head = list.firstOrNull { it.emojiTrigger == null } ?: return emptyList()
        // The head counts as locked when it is a phrase, a personal word, chat-pinned, a domain
        // entry, or a single char covering the code.
        val headLocked = head.phrase ||
            data.personalByDigits[digits]?.contains(head.text) == true ||
            data.t9ChatPin[digits]?.any { it.first == head.text } == true ||
            data.domainByDigits[digits]?.any { it.text == head.text } == true ||
            (head.text.length == 1 && head.consume == digits.length)
        // A correction may take the top only when the typed code has no exact word at all and the
        // head is not locked.
        val topAllowed = own.isEmpty() && e0 == 0 && !headLocked
        val known = list.take(6).mapTo(HashSet()) { it.text }
        // base is at least 1, so thresholds never fall to zero: e0 = 0 with ratio 30 asks for 30,
        // and then the 300 floor decides.
        val base = maxOf(1, e0)
        val out = ArrayList<T9Fix>()
        codes.forEachIndexed { index, code ->
            val ins = index >= insStart
            val del = !ins && index >= delStart
            for ((w, f) in t9ExactFullTop(code, 3)) {
                val minF = if (ins) typoInsMinFreq else typoMinFreq
                val ratio = if (ins) typoInsRatio else typoSecondRatio
                if (f < minF || f < base.toLong() * ratio) continue
                // known starts with the first 6 shown texts, so a correction already visible is
                // skipped and a word found through two codes counts once.
                if (!known.add(w)) continue
                // A correction that differs from the head in exactly one char never takes the top.
                val oneCharAway = w.length == head.text.length &&
                    w.indices.count { w[it] != head.text[it] } == 1
                // Costs are 40 for substitutions, swaps and doubled keys, 55 for deletions and 50
                // for insertions; lower cost sorts first, then higher frequency.
                out.add(T9Fix(w, f, if (ins) 50 else if (del) 55 else 40, topAllowed && !oneCharAway))
            }
        }
        return out.sortedWith(compareBy<T9Fix> { it.cost }.thenByDescending { it.freq }).take(typoMaxFix)
    }

    fun t9CorrectionCandidates(digits: String, exact: List<PyCandidate>): List<PyCandidate> =
        t9TypoFixes(digits, exact).map { PyCandidate(it.text, digits.length, corrected = true) }

    /** 把纠错候选插入列表：可置顶的放首位，否则放在首个候选（及其后的表情）之后。 */
    fun withT9Correction(digits: String, list: List<PyCandidate>): List<PyCandidate> {
        val fixes = t9TypoFixes(digits, list)
        if (fixes.isEmpty()) return list
        val moved = fixes.mapTo(HashSet()) { it.text }
        // Corrections are removed from their old places, then inserted in order either at the top
        // or after the head, and after an emoji that directly follows it, when the first
        // correction may not lead.
        val next = list.filter { it.text !in moved }.toMutableList()
        var at = 0
        if (!fixes[0].top) {
            at = 1
            if (next.getOrNull(1)?.emojiTrigger != null) at = 2
        }
        for (f in fixes) {
            next.add(minOf(at, next.size), PyCandidate(f.text, digits.length, corrected = true))
            at++
        }
        return next
    }
    /** 云 LM 重排开关：开着时 withK26Lm 直接返回原序 */
    @Volatile
    var k26LmOff = false

    /**
     * Test hook that receives key, context, group and LM scores before the swap.
     */
    @Volatile internal var k26LmCapture: ((String, String, List<String>, DoubleArray) -> Unit)? = null

    @Volatile private var lmSource: T9LmSource? = null

    /** 数字 LM 复排单次统计:码长/缺失条数/补齐等待ms/是否成功 */
    class LmRerankStat(val digits: Int, val missing: Int, val waitMs: Double, val ok: Boolean)
    /**
     * Statistics of the most recent LM fill.
     */
    @Volatile private var lastLmStat: LmRerankStat? = null

    /**
     * 用上下文 LM 给 slots 所指候选打分:缺分的先 fill 补齐,补不齐返回 null;
     * 否则把 LM 特征拼到候选特征后交给 model 评分。
     */
    private fun lmScores(
        out: List<PyCandidate>, seq: String, ctx: String, slots: List<Int>,
        feats: List<DoubleArray>, model: T9RankModel
    ): DoubleArray? {
        // Each LM result holds the with-context score at [0] and the base score at [1]; gain is
        // their difference.
        val src = lmSource ?: return null
        val texts = slots.map { out[it].text }
        var v = texts.map { src.get(ctx, it) }
        val miss = v.count { it == null }
        var wait = 0.0
        if (miss > 0) {
            val t0 = System.nanoTime()
            // Missing scores are filled synchronously, and the wait is logged and recorded in
            // lastLmStat.
            val ok = src.fill(ctx, texts)
            wait = (System.nanoTime() - t0) / 1e6
            val sc = ((src as? T9LmDual)?.base ?: src) as? T9LmScorer
            if (sc != null) {
                Log.i(
                    "VF_LM",
                    "fill 码长%d 候选%d 缺%d 次数%d T%d S%d 用时%.1fms ok=%s".format(
                        seq.length, texts.size, miss, sc.lastCalls, sc.lastT, sc.lastS, wait, ok
                    )
                )
            }
            v = texts.map { src.get(ctx, it) }
            // Any score still missing after the fill aborts the LM reorder.
            if (!ok || v.any { it == null }) {
                lastLmStat = LmRerankStat(seq.length, miss, wait, false)
                return null
            }
        }
        lastLmStat = LmRerankStat(seq.length, miss, wait, true)
        val l = DoubleArray(slots.size) { v[it]!![0] }
        val l0 = DoubleArray(slots.size) { v[it]!![1] }
        val gain = DoubleArray(slots.size) { l[it] - l0[it] }
        val lmax = l.max()
        val gmax = gain.max()
        val first = gain[0]
        // Appends eight LM features (context length, per-char scores, gain, and gaps to the best
        // and to the first slot) to each slot's base features before scoring.
        return DoubleArray(slots.size) { i ->
            val nn = max(1, texts[i].length).toDouble()
            val f = feats[slots[i]] + doubleArrayOf(
                ctx.length.toDouble(), l[i] / nn, l0[i] / nn, gain[i], gain[i] / nn,
                l[i] - lmax, gain[i] - gmax, gain[i] - first
            )
            model.score(f)
        }
    }

    /**
     * Turns off only the swap in withK26Lm; the sentence pool still runs.
     */
    @Volatile
    var k26SwapOff = false

    /**
     * While false, a full-cover hot word that spells the code exactly stops withT9SentLm.
     */
    @Volatile
    internal var t9SentLmHotOff = false

    /**
     * 26 键整句候选的云 LM 重排：取吃满码、纯汉字、不在词库/个人/领域词里的前几条候选，
     * 补上整句解码的备选，按 LM 分重新排位，再交给整句池挑选。
     */
    fun withK26Lm(buffer: String, list: List<PyCandidate>): List<PyCandidate> {
        val src = lmSource ?: return list
        // Needs a source, the full tables, the switch on and at least two candidates.
        if (k26LmOff || !fullLoaded || list.size < 2) return list
        val n0 = list[0].text.length
        val len = buffer.length
        // Only long inputs with a multi-char top: a 3-char top needs at least 6 letters.
        if (n0 < 3 || len < n0 * 2) return list
        val key = normalizeInputKey(buffer, false)
        val res = residentialAt(key, false)

        // 文本是否为该码下已知的词（词库 / 个人词库 / 领域词 / 常驻词）
        fun lexical(text: String): Boolean =
            data.words[key]?.contains(text) == true ||
                data.personalByPy[key]?.contains(text) == true ||
                data.domainByPy[key]?.any { it.text == text } == true ||
                res.contains(text)

        // 首选吃满码且是已知词：不重排
        if (list[0].consume >= len && lexical(list[0].text)) return list

        val slots = ArrayList<Int>(5)
        for (i in list.indices) {
            if (slots.size >= k26LmTop) break
            val c = list[i]
            // Skips partial, special-source, non-Han, picked, context-picked, personal, domain and
            // residential candidates, leaving up to k26LmTop full-cover sentence texts.
            if (c.consume < len || c.corrected || c.phrase || c.en || c.cloud || c.assoc || c.numUpper ||
                c.emojiTrigger != null || c.smartInsert != null || c.text.isEmpty()
            ) continue
            if (!c.text.all { it in '\u4e00' until '\ua000' }) continue
            if (selectedOnCode(key, c.text) || ctxPick(key) == c.text) continue
            if (data.personalByPy[key]?.contains(c.text) == true) continue
            if (data.domainByPy[key]?.any { it.text == c.text } == true) continue
            if (res.contains(c.text)) continue
            slots.add(i)
        }

        val top = k26LmTop
        val pen = k26LmPenalty
        val group = ArrayList<String>(top)
        for (it in slots) {
            if (group.size < top) group.add(list[it].text)
        }
        // With fewer than k26LmTop texts, the group is filled with unseen 3+ char Han sentences
        // from the N-best decoder and then from the T9 DP decoder.
        if (group.size < top) {
            val shown = list.mapTo(HashSet()) { it.text }
            val alts = sentenceDecodeFullNbest(key, 8).asSequence() + qwDpSentences(key).asSequence()
            for (a in alts) {
                if (group.size >= top) break
                if (a.length >= 3 && a !in shown && a !in group && a.all { it in '\u4e00' until '\ua000' }) {
                    group.add(a)
                }
            }
        }

        val personal: (String) -> Boolean = { t ->
            selectedOnCode(key, t) ||
                data.personalByPy[key]?.contains(t) == true ||
                data.domainByPy[key]?.any { it.text == t } == true ||
                res.contains(t)
        }
        val pool0 = k26SentPool(key, len, list, personal)
        // Nothing to do without two texts to compare and without a sentence pool.
        if (group.size < 2 && pool0 == null) return list

        val need = LinkedHashSet<String>()
        if (group.size >= 2) need.addAll(group)
        pool0?.let { need.addAll(it.texts) }
        val ctx = lmCtx()
        // All texts needed by the swap and by the pool are filled in one request.
        val missing = need.count { src.getL(ctx, it) == null }
        var wait = 0.0
        if (missing > 0) {
            val t0 = System.nanoTime()
            val ok = src.fillL(ctx, need.toList())
            wait = (System.nanoTime() - t0) / 1e6
            val sent = (src as? T9LmDual)?.let { it.sent ?: it.base } ?: src
            (sent as? T9LmScorer)?.let { sc ->
                Log.i(
                    "VF_LM",
                    "k26 fill 码长%d 候选%d 缺%d 次数%d T%d S%d 用时%.1fms ok=%s".format(
                        len, need.size, missing, sc.lastCalls, sc.lastT, sc.lastS, wait, ok,
                    ),
                )
            }
            if (!ok || need.any { src.getL(ctx, it) == null }) {
                lastLmStat = LmRerankStat(len, missing, wait, false)
                return list
            }
        }
        lastLmStat = LmRerankStat(len, missing, wait, true)

        var out = list
        if (group.size >= 2 && !k26SwapOff) {
            val l = DoubleArray(group.size) { src.getL(ctx, group[it])!! }
            k26LmCapture?.invoke(key, ctx, group, l)
            // The original first slot gets +pen. With pen 0.5 and LM scores [−10.0, −9.6], −9.5
            // beats −9.6 and nothing moves.
            val order = group.indices.sortedWith(
                compareByDescending<Int> { l[it] + if (it == 0) pen else 0.0 }.thenBy { it },
            )
            // Unchanged when the first slots.size picks are the original slots in order.
            val unchanged = order.take(slots.size).withIndex().all { (k, o) -> k == o }
            if (!unchanged) {
                val m = list.toMutableList()
                for (k in 0 until slots.size) {
                    val o = order[k]
                    // Slots are refilled from the reordered group; group texts beyond the slots
                    // come in as new candidates.
                    m[slots[k]] = if (o < slots.size) list[slots[o]] else PyCandidate(group[o], len)
                }
                // 被整句挤出的原候选接在最后一个重排位之后
                val dropped = order.drop(slots.size).filter { it < slots.size }.map { list[slots[it]] }
                // Original candidates pushed out by decoder texts are put back right after the
                // last reordered slot.
                m.addAll(slots.last() + 1, dropped)
                out = m
            }
        }

        // The sentence pool is built again only if the swap changed the list.
        val pool = if (out === list) pool0 else k26SentPool(key, len, out, personal)
        if (pool == null) return out
        if (!sentPoolFill("k26pool", len, ctx, src, pool.texts) { false }) return out
        return sentPoolPick(key, len, ctx, src, out, pool, k26PoolDpW)
    }
  /**
   * Last context word. Paths that use it check contextWordFocus against the current focus first.
   */
  private var contextWord: String = ""
  @Volatile internal var d14SentLmOff: Boolean = false
  @Volatile internal var k26SentPoolOff: Boolean = false
  // 全句 LM 重排的调试捕获钩子: 码串、上下文、候选句、DP 分、LM 分。
  @Volatile internal var t9SentLmCapture: ((String, String, List<String>, DoubleArray, DoubleArray) -> Unit)? = null

  /**
   * Debug hook that receives the pool arrays and the LM scores.
   */
  @Volatile internal var sentPoolCapture: ((String, String, List<String>, DoubleArray, DoubleArray, IntArray, DoubleArray) -> Unit)? = null

  internal fun t9SentenceNbest(seq: String, n: Int, factory: Boolean = false): List<T9SentenceAlt> {
    // Needs the full tables and at least 4 digits from 2–9. The factory path further needs 9+
    // digits and an enabled n-gram model, and it decodes without that model.
    if (!fullLoaded || seq.length < 4 || seq.any { it !in '2'..'9' }) return emptyList()
    // 工厂路径只在码长 ≥ 9 且 n-gram 可用时解码。
    if (factory && (seq.length < 9 || ngram == null || !t9NgramOn)) return emptyList()
    val r = t9SentenceDecode(seq, dpPrev(), noNg = factory) ?: return emptyList()
    return r.states.take(n).map { T9SentenceAlt(it.text, it.score) }
  }

  /** 整码词: 该码的快表里有这个词, 且它恰好拼出整个码。 */
  private fun t9IsWholeCodeWord(seq: String, text: String): Boolean =
    data.t9Fast[seq]?.any { it.word == text } == true && spellsExactly(text, seq)

  // 在 DP n-best (含工厂路径) 里找这段文字并返回它的拼音; 找不到 → null。
  fun t9SpellingFor(digits: String, text: String): String? {
    val seq = digits.trimEnd('\'')
    if (!fullLoaded || seq.any { it !in '2'..'9' }) return null  // 只接受纯数字键码
    val prev = dpPrev()
    // Tries the normal decode, then the factory decode for 9+ digits, and returns the spelling of
    // the first state whose text matches.
    for (factory in listOf(false, true)) {
      if (factory && seq.length < 9) break
      val r = t9SentenceDecode(seq, prev, noNg = factory) ?: continue
      r.states.firstOrNull { it.text == text }?.let { return dpSpelling(seq, it) }
    }
    return null
  }

  fun withT9SentLm(
      digits: String,
      list: List<PyCandidate>,
      stale: () -> Boolean = { false },
  ): List<PyCandidate> {
    val src = lmSource ?: return list
    if (t9SentLmOff || !fullLoaded || list.isEmpty() || digits.length < 4) return list
    if (digits.any { it !in '2'..'9' }) return list  // 只处理纯数字键码
    val top = list[0]
    val t = top.text
    // 句高: 至少 3 个字, 且全是汉字。
    if (t.length < 3 || t.any { it.code < 0x4E00 || it.code >= 0xA000 }) return list
    // 纠错 / 词组 / 云 / 英文 / 数字大写 / 联想 / 智能插入候选不做全句重排。
    if (top.corrected || top.phrase || top.cloud || top.en || top.numUpper || top.assoc ||
        top.smartInsert != null) return list
    // 个人词、领域词、住宅词、在该码上选过的整词: 全句 LM 不推翻。
    if (data.personalByDigits[digits]?.contains(t) == true ||
        data.domainByDigits[digits]?.any { it.text == t } == true) return list
    if (residentialAt(digits, t9 = true).contains(t)) return list
    if (top.consume >= digits.length && selectedOnCode(digits, t)) return list
    // top1 覆盖整码且是整码词或热词时不重排。
    if (top.consume >= digits.length && t9IsWholeCodeWord(digits, t)) return list
    if (top.consume >= digits.length && !t9SentLmHotOff &&
        data.hotFreq.containsKey(t) && spellsExactly(t, digits)) return list
    // Up to 10 normal DP sentences form the group, together with their DP scores.
    val nb = t9SentenceNbest(digits, 10)
    if (nb.isEmpty()) return list
    // top1 与 DP 首选不同时, 8 码以下不重排。
    if (t != nb[0].text && digits.length < 8) return list
    val group = nb.map { it.text }.toMutableList()
    val dp = nb.map { it.score }.toMutableList()
    // Factory-path sentences join the group with the current lowest DP score.
    val dpMin = dp.min()
    // 并入工厂路径的候选, DP 分按当前最低分计。
    for (x in t9SentenceNbest(digits, t9SentLmUnion, factory = true)) {
      if (group.none { it == x.text }) { group.add(x.text); dp.add(dpMin) }
    }
    val ctx = lmCtx()
    var v = group.map { src.getL(ctx, it) }
    val miss = v.count { it == null }
    var waitMs = 0.0
    if (miss > 0) {  // 缺分 → 同步补算; 输入已过期则放弃
      if (stale()) return list
      val tt = System.nanoTime()
      val ok = src.fillL(ctx, group)
      waitMs = (System.nanoTime() - tt) / 1e6
      Log.i("VF_LM", "t9sent fill 码长%d 候选%d 缺%d 用时%.1fms ok=%s".format(digits.length, group.size, miss, waitMs, ok))
      v = group.map { src.getL(ctx, it) }
      if (!ok || v.any { it == null }) {
        lastLmStat = LmRerankStat(digits.length, miss, waitMs, false); return list
      }
    }
    lastLmStat = LmRerankStat(digits.length, miss, waitMs, true)
    val l = DoubleArray(group.size) { v[it]!! }
    t9SentLmCapture?.invoke(digits, ctx, group, dp.toDoubleArray(), l)
    val w = t9SentLmDpW
    // 综合分 = LM 分 + DP 分 × 权重, 取最高者。
    val best = group.indices.maxByOrNull { l[it] + dp[it] * w } ?: return list
    // Example with w = 0.5: LM −12 and DP −4 give −14, which beats LM −11 with DP −8 at −15.
    if (group[best] == t) return list
    val i = list.indexOfFirst { it.text == group[best] }
    val pick = if (i >= 0) list[i] else PyCandidate(group[best], digits.length)
    // The winner goes first (taken from the list when present, else created), and the rest keep
    // their order.
    return ArrayList<PyCandidate>(list.size + 1).apply {
      add(pick); list.forEachIndexed { idx, c -> if (idx != i) add(c) }
    }
  }

  // 上下文词只在焦点未变时有效。
  private fun ngPrev(): String =
    contextWord.takeIf { inputSession.focusToken.isNotEmpty() && inputSession.focusToken == contextWordFocus } ?: ""
    /* 区间 DP：第 j 层收集以 code[0..j) 结尾的状态，边 code[i..j) 的长度不超过 edgeLayer。 */
    private fun ngLayers(slotKey: String, code: String, lastWordIn: String, edgeLayer: Int,
                         sbNgEdges: (String) -> List<Pair<String, Double>>)
    : List<ArrayList<T9DpState>>? {
        // Needs the n-gram model. The result is layers[0..n], each holding the pooled states that
        // end at that code position.
        val ng = ngram ?: return null
        val n = code.length
        val gen = dpGen
        // Fingerprint of the current dictionary; a cached lattice from another instance or size is
        // ignored.
        val dataId = System.identityHashCode(data) * 31 + data.words.size
        val old = ngLattices[slotKey]?.takeIf {
            it.gen == gen && it.dataId == dataId && it.lastWordIn == lastWordIn
        }
        // Reuse length: a cached 'abcde' serves a new 'abcdefg' with 5 reused layers, a new 'abc'
        // reuses 3, and anything else starts fresh at −1.
        val common = old?.let {
            if (code.startsWith(it.code)) it.code.length
            else if (it.code.startsWith(code)) code.length else -1
        } ?: -1
        val layers = ArrayList<ArrayList<T9DpState>>(n + 1)
        if (common >= 0) for (i in 0..common) layers.add(old!!.layers[i])
        else {
            val lw0 = contextWordOf(lastWordIn)
            // Fresh start: the context word becomes the first history word when the model knows
            // it, else the sentence start marker.
            layers.add(arrayListOf(T9DpState(0.0, "", if (lw0.isNotEmpty() && ng.has(lw0)) lw0 else "<s>", "", "<s>")))
        }
        for (j in maxOf(common, 0) + 1..n) {
            val cell = ArrayList<T9DpState>(16)
            // Edges ending at j start at most edgeLayer positions earlier, and each edge extends
            // every state of its start layer.
            for (i in maxOf(0, j - edgeLayer) until j) {
                val prevArr = layers[i]
                if (prevArr.isEmpty()) continue
                val sub = code.substring(i, j)
                for ((word, eScore) in sbNgEdges(sub)) {
                    for (p in prevArr) {
                        val lp = ng.logProb(p.lw2, p.lastWord, word) * 1.0
                        pushNgPool(cell, p.score + lp + eScore, p.text + word, word, p.lastWord)
                    }
                }
            }
            layers.add(cell)
        }
        /* 仅在 dpGen 未变且新 code 不短于缓存 code 时写回缓存。 */
        if (gen == dpGen && (old == null || code.length >= old.code.length))
            // A shorter code never overwrites a longer cached lattice, so after a backspace the
            // longer one can still serve when typing resumes.
            ngLattices[slotKey] = NgLattice(code, lastWordIn, gen, dataId, layers)
        return layers
    }

    /* 按 (lastWord, lw2) 合并：命中则保留高分；否则池未满（16）追加，满则替换池内最差者。 */
    private fun pushNgPool(cell: ArrayList<T9DpState>, cost: Double, text: String, lw: String, lw2: String) {
        // States merge on (lastWord, lw2), the history that the n-gram scores next; a cell holds
        // at most 16 states.
        var minI = 0
        for (i in 0 until cell.size) {
            val s = cell[i]
            if (s.lastWord == lw && s.lw2 == lw2) {
                if (cost > s.score) { s.score = cost; s.text = text }
                return
            }
            if (cell[i].score < cell[minI].score) minI = i
        }
        if (cell.size < 16) cell.add(T9DpState(cost, text, lw, "", lw2))
        else if (cost > cell[minI].score) cell[minI] = T9DpState(cost, text, lw, "", lw2)
    }

    /* 末层状态加句末概率，同一文本取最高分。 */
    private fun ngFinals(layers: List<ArrayList<T9DpState>>, n: Int, limit: Int): List<T9SentenceAlt> {
        val ng = ngram ?: return emptyList()
        val best = HashMap<String, Double>()
        for (f in layers[n]) {
            // Adds the end-of-sentence probability; a text reached by several states keeps its
            // best total.
            val cost = f.score + ng.logProb(f.lw2, f.lastWord, "</s>") * 1.0
            val cur = best[f.text]
            if (cur == null || cost > cur) best[f.text] = cost
        }
        /* 长度 < 3 的文本不作为句子输出；按分降序，同分按文本。 */
        return best.entries.filter { it.key.length >= 3 }
            .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }.thenBy { it.key })
            .take(limit)
            .map { T9SentenceAlt(it.key, it.value) }
    }

    /* 双拼 14 键的边：2–5 字的已知词（至多 12 个），以及各音节前 15 个候选字中分数最高的 12 个单字。 */
    internal fun d14NgEdges(sub: String): List<Pair<String, Double>> {
        val out = ArrayList<Pair<String, Double>>()
        if (sub.length >= 2) {
            // Exact words of 2–5 chars that have some frequency, up to 12, scored (effective log
            // prob + length) × 0.4 − 1.
            dual14Exact(sub).asSequence().map { it.first }
                .filter { it.length in 2..5 && (wordFreqOf(it) > 0 || it in data.uni) }
                .take(12).forEach { out.add(it to (logEffProb(it) + it.length * 1.0) * 0.4 - 1.0) }
        }
        if (sub.length <= 6) {
            // Per char the best score across the code's syllables, then the top 12 chars.
            val charMap = LinkedHashMap<String, Double>()
            for (syl in dual14Syllables(sub)) {
                val pref = preferredCharForSyllable(syl)
                for (ch in data.chars[syl]?.take(15) ?: continue) {
                    val s = ch.toString()
                    val sc = (logUniProb(s) - rareReadingPenalty(s, syl) +
                        (if (s == pref) 2.0 else 0.0)) * 0.4 - 1.0
                    if (sc > (charMap[s] ?: Double.NEGATIVE_INFINITY)) charMap[s] = sc
                }
            }
            charMap.entries.sortedByDescending { it.value }.take(12).forEach { out.add(it.key to it.value) }
        }
        return out
    }

    /* 全键盘的边：拼音串对应的前 12 个词（至少 2 字），以及整串为音节时的前 15 个候选字。 */
    internal fun k26NgEdges(sub: String): List<Pair<String, Double>> {
        val out = ArrayList<Pair<String, Double>>()
        if (sub.length >= 2) data.words[sub]?.take(12)?.forEach {
            if (it.length >= 2) out.add(it to (logEffProb(it) + it.length * 1.0) * 0.4 - 1.0)
        }
        if (sub.length <= 6 && sub in data.syllables) {
            val pref = preferredCharForSyllable(sub)
            data.chars[sub]?.take(15)?.forEach { ch ->
                val s = ch.toString()
                out.add(s to (logUniProb(s) - rareReadingPenalty(s, sub) + (if (s == pref) 2.0 else 0.0)) * 0.4 - 1.0)
            }
        }
        return out
    }

    internal fun dual14SentenceNgram(code: String, limit: Int): List<T9SentenceAlt> {
        val n = code.length
        // Only 8–64 code letters, with the full tables and the switch on.
        if (!d14NgOn || !fullLoaded || n < 8 || n > 64 || limit <= 0) return emptyList()
        // 14-key edges span at most 14 code positions, and the 26-key version allows 24 letters.
        val layers = ngLayers("d14", code, ngPrev(), 14, ::d14NgEdges) ?: return emptyList()
        return ngFinals(layers, n, limit)
    }

    internal fun k26SentenceNgram(full: String, limit: Int): List<T9SentenceAlt> {
        val n = full.length
        // Only 6–64 letters.
        if (!k26NgOn || !fullLoaded || n < 6 || n > 64 || limit <= 0) return emptyList()
        val layers = ngLayers("k26", full, ngPrev(), 24, ::k26NgEdges) ?: return emptyList()
        return ngFinals(layers, n, limit)
    }

    internal fun sentNgramFromScratchForTest(k26: Boolean, code: String, limit: Int): List<T9SentenceAlt> {
        // Drops the cached lattice so the decode starts from scratch.
        ngLattices.remove(if (k26) "k26" else "d14")
        return if (k26) k26SentenceNgram(code, limit) else dual14SentenceNgram(code, limit)
    }

    /* 只有纯汉字、且不来自短语/云/英文/纠错/联想等特殊来源的候选才可进入句池。 */
    private fun poolText(c: PyCandidate): Boolean =
        c.text.isNotEmpty() && c.text.all { it >= '\u4e00' && it < '\ua000' } &&
            !c.phrase && !c.cloud && !c.en && !c.corrected && !c.assoc &&
            !c.numUpper && c.emojiTrigger == null && c.smartInsert == null

    /* 合并 n-best 句子、候选列表中前 5 个可入池的整句候选和 n-gram 句子。
       src 为来源位：1=n-best，2=候选列表，4=n-gram。不足 2 条时返回 null。 */
    private fun sentPool(len: Int, list: List<PyCandidate>, nb: List<T9SentenceAlt>, ng: List<T9SentenceAlt>,
                         extraOk: (PyCandidate) -> Boolean): SentPool? {
        // Parallel arrays: text, DP score, position penalty and source bits (1 n-best, 2 list, 4
        // n-gram).
        val texts = ArrayList<String>()
        val dp = ArrayList<Double>()
        val pos = ArrayList<Double>()
        val src = ArrayList<Int>()
        // Texts that do not come from the n-best get the lowest n-best score, or 0 when there is
        // none.
        val lo = nb.minOfOrNull { it.score } ?: 0.0
        // 不可入池的候选文本不得作为句子出现
        val blocked = list.filter { !(poolText(it) && extraOk(it)) }.mapTo(HashSet()) { it.text }
        // A listed candidate that fails the pool checks also blocks the same text from entering
        // through the decoders.
        for (x in nb) {
            if (x.text !in texts && x.text !in blocked) {
                texts.add(x.text)
                dp.add(x.score)
                pos.add(0.0)
                src.add(1)
            }
        }
        var k = 0
        for (c in list) {
            if (k >= 5) break
            // Takes the first 5 eligible full-cover list entries. An n-best text already present
            // takes list position k, and a new one enters with position k; if the second eligible
            // entry matches an n-best text, that text's pos becomes 1.
            if (c.consume >= len && poolText(c) && extraOk(c)) {
                val at = texts.indexOf(c.text)
                if (at >= 0) {
                    pos[at] = pos[at] + k
                    src[at] = src[at] or 2
                } else {
                    texts.add(c.text)
                    dp.add(lo)
                    pos.add(k.toDouble())
                    src.add(2)
                }
                k++
            }
        }
        ng.forEachIndexed { i, x ->
            if (x.text !in blocked) {
                // n-gram texts not yet present enter at their n-gram rank; existing ones only gain
                // source bit 4.
                val at = texts.indexOf(x.text)
                if (at >= 0) {
                    src[at] = src[at] or 4
                } else {
                    texts.add(x.text)
                    dp.add(lo)
                    pos.add(i.toDouble())
                    src.add(4)
                }
            }
        }
        // Fewer than two texts leave nothing to choose from.
        return if (texts.size < 2) null
        else SentPool(texts, dp.toDoubleArray(), pos.toDoubleArray(), src.toIntArray())
    }

    @Volatile private var t9GbdtOff = false
    @Volatile private var t9LmCapture: ((String, String, List<String>, List<Int>, List<DoubleArray>) -> Unit)? = null
    @Volatile private var t9LmOff = false
    @Volatile private var t9RankCapture: ((String, List<PyCandidate>, List<DoubleArray>) -> Unit)? = null
    /**
     * A numeral context: an optional 第 followed by digits or Chinese numerals only.
     */
    private val NUMERAL_CONTEXT = Regex("^第?[0-9零〇一二两三四五六七八九十百千万亿几半]+$")
    private fun sentPoolPick(
        key: String,
        len: Int,
        ctx: String,
        src: T9LmSource,
        list: List<PyCandidate>,
        pool: SentPool,
        w: Double
    ): List<PyCandidate> {
        // Every LM score must already be present; a gap returns the list unchanged.
        val l = DoubleArray(pool.texts.size)
        val size = pool.texts.size
        for (i in 0 until size) {
            val l1 = src.getL(ctx, pool.texts[i]) ?: return list
            l[i] = l1
        }
        val sentPoolCapture = sentPoolCapture
        sentPoolCapture?.invoke(key, ctx, pool.texts, pool.dp, pool.pos, pool.src, l)
        val prior = pool.prior(w, sentPoolPos)
        var bi = 0
        val length = l.size
        // argmax of LM + prior. Ties keep the earlier text, so n-best order wins ties.
        for (i in 1 until length) {
            if (l[i] + prior[i] > l[bi] + prior[bi]) {
                bi = i
            }
        }
        val best = pool.texts[bi]
        // No change when the winner already leads.
        if (best == list[0].text) {
            return list
        }
        val i = list.indexOfFirst { it.text == best }
        val out = ArrayList<PyCandidate>(list.size + 1)
        out.add(if (i >= 0) list[i] else PyCandidate(best, len))
        for ((i1, c) in list.withIndex()) {
            if (i1 != i) {
                out.add(c)
            }
        }
        return out
    }

    private fun sentPoolFill(
        tag: String,
        len: Int,
        ctx: String,
        src: T9LmSource,
        texts: Collection<String>,
        stale: () -> Boolean
    ): Boolean {
        // Only texts without a cached LM score are requested, and stale() is checked before the
        // blocking fill.
        val miss = texts.filter { src.getL(ctx, it) == null }
        if (miss.isEmpty()) {
            return true
        }
        if (stale()) {
            return false
        }
        val os = arrayOfNulls<Any>(6)
        os[0] = tag
        val t0 = System.nanoTime()
        val ok = src.fillL(ctx, miss)
        val wait = (System.nanoTime() - t0) / 1E6
        os[1] = len
        os[2] = texts.size
        os[3] = miss.size
        os[4] = wait
        os[5] = ok
        val s = java.lang.String.format("%s fill 码长%d 候选%d 缺%d 用时%.1fms ok=%s", *os)
        Log.i("VF_LM", s)
        lastLmStat = LmRerankStat(len, miss.size, wait, ok)
        var z = false
        if (ok) {
            // Success needs the fill to report ok and every missing text to have a score
            // afterwards.
            z = miss.all { src.getL(ctx, it) != null }
        }
        return z
    }

    fun withDual14SentLm(
        code: String,
        list: List<PyCandidate>,
        stale: () -> Boolean = { false }
    ): List<PyCandidate> {
        val src = lmSource ?: return list
        if (d14SentLmOff || !fullLoaded || list.isEmpty()) {
            return list
        }
        val n = code.length
        if (n < 4) {
            return list
        }
        // Only codes made of letters A–N are treated as 14-key codes.
        if (code.any { !(it in 'A'..'N') }) {
            return list
        }
        val ctx = lmCtx()
        // Codes under 8 letters need an LM context.
        if (n < 8 && ctx.isEmpty()) {
            return list
        }
        val top = list[0]
        if (top.text.length < 3 || !poolText(top)) {
            return list
        }
        // A full-cover top that is an exact word for the code is left alone.
        if (top.consume >= n) {
            val any = dual14Exact(code).any { it.first == top.text }
            if (any) {
                return list
            }
        }
        // Decoder sentences only for 8+ letters: up to 16 of 3+ chars.
        val nb: List<T9SentenceAlt> = if (n >= 8) {
            val scored = dual14SentenceScored(code)
            val longAlts = ArrayList<T9SentenceAlt>()
            val it = scored.iterator()
            while (it.hasNext()) {
                val next = it.next()
                if (next.text.length >= 3) {
                    longAlts.add(next)
                }
            }
            longAlts.take(16)
        } else {
            emptyList()
        }
        val ng = dual14SentenceNgram(code, sentPoolUnion)
        val pool = sentPool(n, list, nb, ng) { true } ?: return list
        return if (!sentPoolFill("d14sent", n, ctx, src, pool.texts, stale)) {
            list
        } else {
            sentPoolPick(code, n, ctx, src, list, pool, d14PoolDpW)
        }
    }

    private fun k26SentPool(
        key: String,
        len: Int,
        list: List<PyCandidate>,
        personal: (String) -> Boolean
    ): SentPool? {
        if (k26SentPoolOff || list.isEmpty()) {
            return null
        }
        val top = list[0]
        // The top must cover the input, pass the pool checks and not be a personal or learned
        // word.
        if (top.consume < len || !poolText(top) || personal(top.text)) {
            return null
        }
        val nb = sentenceDecodeFullScored(key, 10)
        val longAlts = ArrayList<T9SentenceAlt>()
        val it = nb.iterator()
        while (it.hasNext()) {
            val next = it.next()
            if (next.text.length >= 3) {
                longAlts.add(next)
            }
        }
        // The pool is only built when the top is itself among the decoder's 3+ char sentences.
        if (longAlts.none { it.text == top.text }) {
            return null
        }
        // Personal texts are kept out of the pool.
        return sentPool(len, list, longAlts, k26SentenceNgram(key, sentPoolUnion)) { !personal(it.text) }
    }

    internal fun dual14SpellingOf(code: String, text: String): String? {
        val n = code.length
        val dead = HashSet<Int>()
        // Codes over 64 letters are refused.
        return if (text.isNotEmpty() && n <= 64) {
            dual14SpellingOfGo(text, n, dead, code, 0, 0)
        } else {
            null
        }
    }

    // Depth-first search over code splits; `dead` remembers (code position, text index) states that failed.
    private fun dual14SpellingOfGo(
        text: String,
        n: Int,
        dead: HashSet<Int>,
        code: String,
        p: Int,
        i: Int
    ): String? {
        val length = text.length
        if (i == length) {
            return if (p == n) "" else null
        }
        // States are (code position, text index), packed as p·64 + i.
        if (dead.contains(p * 64 + i)) {
            return null
        }
        var l = 1
        val min = Math.min(6, n - p)
        if (l <= min) {
            while (true) {
                // Tries chunks of 1 to 6 letters; a syllable fits when its char list contains the
                // next char of the text.
                val chunk = code.substring(p, p + l)
                for (syl in dual14Syllables(chunk)) {
                    val sylChars = data.chars[syl]
                    if (sylChars != null && sylChars.contains(text[i])) {
                        val it = dual14SpellingOfGo(text, n, dead, code, p + l, i + 1)
                        if (it != null) {
                            return syl + it
                        }
                    }
                }
                if (l == min) {
                    break
                }
                l++
            }
        }
        // A failure is remembered, so each state is searched at most once.
        dead.add(p * 64 + i)
        return null
    }

    private fun withT9Gbdt(
        out: List<PyCandidate>,
        seq: String,
        pool: List<PoolItem>,
        injectedN: Int
    ): List<PyCandidate> {
        val list = out
        val model = t9Gbdt
        val capture = t9RankCapture
        val lmCtx = lmCtx()
        val lmModel = if (t9LmOff) null else t9GbdtLm
        val lmMode = lmCtx.isNotEmpty() && (lmModel != null || t9LmCapture != null)
        val longOk = seq.length >= 4
        var shortOk = false
        if (!longOk && lmMode && seq.length >= 2) {
            val character = contextWord.lastOrNull()
            val map = if (character != null) data.bi[character.toString()] else null
            shortOk = map != null
        }
        // Runs only when there is a model, a capture hook or LM mode; otherwise the list is
        // returned unchanged.
        if ((model != null && !t9GbdtOff) || capture != null || t9LmCapture != null || lmMode) {
            // Needs the full tables, two candidates, and either 4+ digits or the short LM case.
            if (!(fullLoaded && out.size >= 2 && (longOk || shortOk))) {
                return out
            }
            // Features for at most the first 20 candidates.
            val n = Math.min(out.size, 20)
            val feats = t9RankFeatures(out.subList(0, n), seq, pool, injectedN)
            if (longOk && capture != null) {
                capture(seq, out.subList(0, n).toList(), feats)
            }
            if (!lmMode && (model == null || t9GbdtOff) && t9LmCapture == null) {
                return out
            }
            val pair = data.t9Learned[seq]
            val learned: String? = pair?.first
            val prev = contextWord
            // The head stays fixed when pinned, very frequent, followed by a brand word,
            // or a single measure word right after a numeral context.
            val allowed = !withT9GbdtPinned(feats, out, learned, 0) &&
                    !(feats[0][1] >= Math.log1p(2E6)) &&
                    (out.size <= 1 || !brandWords.contains(out[1].text)) &&
                    (out[0].text.length != 1 ||
                            (!"个天次年点块位件条只本杯分岁元号月周遍张家种斤瓶台辆节层份场句口双套顿趟米秒页集章首头支把根封所间座部群批期名包盒箱袋".contains(out[0].text) ||
                                    prev == "一" ||
                                    !NUMERAL_CONTEXT.matches(prev)))
            // The head may move unless it is pinned, has a curated frequency without hot lift of
            // at least 2 000 000, is followed by a brand, or is a single measure word after a
            // numeral other than 一.
            val headLocked = !allowed
            // A locked head keeps slot 0, so only positions from 1 on are reordered.
            val start = if (headLocked) 1 else 0
            if (lmMode) {
                // LM slots skip pinned candidates and those flagged by feature 21 (non-Han,
                // corrected or injected).
                val lmSlots = (start until n).filter {
                    !withT9GbdtPinned(feats, out, learned, it) && feats[it][21] == 0.0
                }
                if (lmSlots.size >= 2) {
                    t9LmCapture?.invoke(seq, lmCtx, lmSlots.map { out[it].text }, lmSlots, feats)
                    val ds = if (lmModel != null) lmScores(list, seq, lmCtx, lmSlots, feats, lmModel) else null
                    if (ds != null) {
                        return withT9GbdtReorder(start, feats, out, lmSlots, ds, t9LmMargin)
                    }
                }
                // When the LM pass did not reorder, the plain model runs only for long codes with
                // a model present.
                if (shortOk || model == null || t9GbdtOff) {
                    return out
                }
            }
            val slots = (start until n).filter { !withT9GbdtPinned(feats, out, learned, it) }
            if (slots.size < 2) {
                return out
            }
            if (!lmMode) {
                t9LmCapture?.invoke(seq, "", slots.map { out[it].text }, slots, feats)
            }
            if (model != null && !t9GbdtOff) {
                val sc = DoubleArray(slots.size) { model.score(feats[slots[it]]) }
                // Margin 0.7 when the head is not an exact full reading (feature 23), else 1.5.
                return withT9GbdtReorder(start, feats, out, slots, sc, if (feats[0][23] > 0.0) 0.7 else 1.5)
            }
            return list
        }
        return out
    }

    /** 双拼 14 键：复用九宫格的 chatPin 钉选 */
    internal fun withDual14ChatPin(out: List<PyCandidate>, code: String): List<PyCandidate> =
        withT9ChatPin(out, code)

    /** 测试钩子：清掉 chatPin 钉选与候选缓存 */
    internal fun clearT9ChatPinForTest() {
        data.t9ChatPin.clear(); synchronized(cache) { cache.clear() }
    }

    /** 首位未吃满整串且未被选过时，把前 6 位里首个吃满整串、有词频且能整串拼出的多字词提到首位 */
    private fun fullCoverFirst(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        if (ranked.isEmpty()) return ranked
        val top = ranked.first()
        if (top.consume >= seq.length || selectedOnCode(seq, top.text)) return ranked
        val i = ranked.take(6).indexOfFirst {
            it.consume >= seq.length && it.text.length >= 2 && freqOf(it.text) > 0 && typesFully(it.text, seq)
        }
        if (i <= 0) return ranked
        val l = ArrayList<PyCandidate>(ranked.size).also { it.add(ranked[i]) }
        ranked.forEachIndexed { j, c -> if (j != i) l.add(c) }
        return l
    }

    /** 长码（≥6 位）：整串全拼读法下的词库词按频取前 3，插到程序拼凑词或更低频的同拼法词之前；
     *  首位本身是未标记的拼凑词时，插到第 2 位 */
    private fun withFullCodeWords(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        if (!fullLoaded || seq.length < 6 || ranked.size < 2) return ranked
        val lexicon = fullCodeLexiconWords(seq)
        if (lexicon.isEmpty()) return ranked
        val lexSet = lexicon.toHashSet()
        val out = ArrayList(ranked)
        val headFab = isFabricated(seq, lexSet, out[0]) && !t9HeadMarked(out[0].text, seq)
        for ((w, f) in lexicon.asSequence()
            .filter { it != out[0].text }
            .map { it to curatedFreq(it) }
            .sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { it.first.length })
            .take(3)
        ) {
            val cur = out.indexOfFirst { it.text == w }
            val lim = minOf(if (cur >= 0) cur else out.size, minOf(8, out.size))
            if (lim <= 1) continue
            val at = (1 until lim).firstOrNull { i ->
                out[i].let {
                    it.text != w && (isFabricated(seq, lexSet, it) ||
                        (!isPinned(seq, it) && curatedFreq(it.text) < f && spellsExactly(it.text, seq)))
                }
            } ?: (if (headFab) 1 else null) ?: continue
            val cand = if (cur >= 0) out.removeAt(cur) else PyCandidate(w, seq.length)
            out.add(minOf(at, out.size), cand)
        }
        return out
    }

    /** 程序拼凑的词：≥3 字、吃满整串、不在词库、无词频也无热词频、非词组/云端/emoji，且拼法严格对上整串 */
    private fun isFabricated(seq: String, lexSet: HashSet<String>, c: PyCandidate): Boolean =
        c.text.length >= 3 && c.consume >= seq.length && c.text !in lexSet &&
            freqOf(c.text) <= 0 && c.text !in data.hotFreq &&
            !c.phrase && !c.cloud && c.emojiTrigger == null && spellsExactly(c.text, seq)

    /** 不可被词库词挤下的候选：单字、云端、词组、纠错、emoji 或已被用户标记的词 */
    private fun isPinned(seq: String, c: PyCandidate) =
        c.text.length == 1 || c.cloud || c.phrase || c.corrected ||
            c.emojiTrigger != null || t9HotYieldMarked(c.text, seq)

    /** 整串各全拼读法下、字数与音节数一致的词库词（结果带小缓存） */
    private fun fullCodeLexiconWords(seq: String): List<String> {
        synchronized(fullWordMemo) { fullWordMemo[seq] }?.let { return it }
        val out = LinkedHashSet<String>()
        for ((reading, syllables) in t9FullReadings(seq)) {
            if (syllables >= 2) data.words[reading]?.forEach { if (it.length == syllables) out.add(it) }
        }
        val r = out.toList()
        synchronized(fullWordMemo) {
            if (fullWordMemo.size >= 32) fullWordMemo.clear()
            fullWordMemo[seq] = r
        }
        return r
    }

    /** 九宫格数字串的整串音节切分：至多 6 个音节，至多 cap 条（读法, 音节数） */
    private fun t9FullReadings(seq: String, cap: Int = 4096): List<Pair<String, Int>> {
        val n = seq.length
        val maxSyl = 6
        if (n == 0 || n > maxSyl * 6) return emptyList()
        // minLeft[i]：从 i 起到串尾最少需要的音节数
        val minLeft = IntArray(n + 1) { Int.MAX_VALUE }
        minLeft[n] = 0
        for (i in n - 1 downTo 0) {
            for (len in 1..minOf(6, n - i)) {
                if (minLeft[i + len] == Int.MAX_VALUE) continue
                val s = seq.substring(i, i + len)
                if (data.sylByDigits.containsKey(s)) minLeft[i] = minOf(minLeft[i], minLeft[i + len] + 1)
            }
        }
        if (minLeft[0] > maxSyl) return emptyList()
        val out = ArrayList<Pair<String, Int>>()
        val sb = StringBuilder()
        fun dfs(i: Int, k: Int) {
            if (out.size >= cap) return
            if (i == n) { out.add(sb.toString() to k); return }
            if (minLeft[i] == Int.MAX_VALUE || k + minLeft[i] > maxSyl) return
            for (len in minOf(6, n - i) downTo 1) {
                val syls = data.sylByDigits[seq.substring(i, i + len)] ?: continue
                for (syl in syls) {
                    val mark = sb.length
                    sb.append(syl)
                    dfs(i + len, k + 1)
                    sb.setLength(mark)
                    if (out.size >= cap) return
                }
            }
        }
        dfs(0, 0)
        return out
    }

    /** 热词缩略命中：从第 7 位起依次插入（至多 10 个），已在前 7 位的不动 */
    private fun withHotAbbr(ranked: List<PyCandidate>, seq: String, limit: Int): List<PyCandidate> {
        val hits = data.hot.abbrByDigits[seq] ?: return ranked
        val out = ArrayList(ranked)
        var at = minOf(7, out.size)
        var added = 0
        for (w in hits) {
            if (added >= 10) break
            val cur = out.indexOfFirst { it.text == w }
            if (cur in 0 until at) continue
            val c = if (cur >= 0) out.removeAt(cur) else PyCandidate(w, seq.length)
            out.add(at, c)
            at++; added++
        }
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /** 补入热词模糊命中，再交给 promoteHotDelta 按整码/模糊命中提位 */
    private fun withHotDelta(ranked: List<PyCandidate>, seq: String, limit: Int): List<PyCandidate> {
        val hot = data.hot
        if (hot.words.isEmpty()) return ranked
        val out = ArrayList(ranked)
        val fuzzy = hotFuzzyDigitsAt(seq) ?: emptyList()
        for (w in fuzzy) if (out.none { it.text == w }) out.add(PyCandidate(w, seq.length))
        val fullHits = data.domainByDigits[seq]?.map { it.text } ?: emptyList()
        if (!promoteHotDelta(out, hot, seq.length, fullHits, null, 0,
            { it in fullHits || it in fuzzy }, { t9HotYieldMarked(it, seq) }) &&
            out.size == ranked.size) return ranked
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /** 热词需让位的词：个人词、置顶领域词、在此码上选过或学过的词 */
    private fun t9HotYieldMarked(text: String, seq: String): Boolean =
        text in (data.personalByDigits[seq] ?: emptyList()) ||
            data.domainByDigits[seq]?.any { it.text == text && it.topPinned } == true ||
            selectedOnCode(seq, text) || data.t9Learned[seq]?.first == text
    /** 首位已被标记的词：个人词、领域词、在此码上选过或学过的词 */
    private fun t9HeadMarked(text: String, seq: String): Boolean =
        text in (data.personalByDigits[seq] ?: emptyList()) ||
            data.domainByDigits[seq]?.any { it.text == text } == true ||
            selectedOnCode(seq, text) || data.t9Learned[seq]?.first == text
    /** 短码首位是多字词时，把该码完整音节下 uni 频最高的单字提到首位（上文二元强烈支持首词时不动）。 */
    private fun withTopCharPromote(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        if (!fullLoaded || seq.length > 3 || ranked.size < 2) return ranked
        val head = ranked[0]
        if (head.text.length == 1 || t9HeadMarked(head.text, seq)) return ranked
        val full = HashSet<Char>()
        data.sylByDigits[seq]?.forEach { syl -> data.chars[syl]?.forEach { full.add(it) } }
        var best = -1
        var bestUni = 0
        for (i in 1 until ranked.size) {
            val c = ranked[i]
            if (c.text.length == 1 && c.text[0] in full && !t9HeadMarked(c.text, seq)) {
                val u = data.uni[c.text] ?: 0
                if (u > bestUni) {
                    bestUni = u
                    best = i
                }
            }
        }
        if (best < 0 || bestUni < curatedFreq(head.text)) return ranked
        val prev = contextWord
        if (prev.isNotEmpty() && inputSession.focusToken.isNotEmpty() && inputSession.focusToken == contextWordFocus) {
            val row = data.bi[prev.last().toString()]
            val wr = data.ctxNext[prev]?.get(head.text) ?: 0
            val biHead = row?.get(head.text[0].toString()) ?: 0
            val biBest = row?.get(ranked[best].text) ?: 0
            if ((wr > 0 || biHead >= 20000) && biBest < biHead) return ranked
        }
        val out = ArrayList<PyCandidate>(ranked.size)
        out.add(ranked[best])
        ranked.forEachIndexed { i, c -> if (i != best) out.add(c) }
        return out
    }

    /** 内置学习词：次数够且该码没有用户选择记录时，放到首位（首位是人称词时放第二位）。 */
    private fun withBuiltinLearned(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        if (!fullLoaded || ranked.isEmpty()) return ranked
        val (w, n) = data.t9Learned[seq] ?: return ranked
        val selected = synchronized(codeSel) { !codeSel[seq].isNullOrEmpty() }
        if (selected) return ranked
        val wantTop1 = n >= (if (seq.length <= 2) 1.6 else 2.6)
        if (!wantTop1) return ranked
        val blocked = ranked[0].text != w && data.personalByDigits[seq]?.contains(ranked[0].text) == true
        val target = if (wantTop1 && !blocked) 0 else 1
        val cur = ranked.indexOfFirst { it.text == w }
        if (cur != target && (cur !in 0..2 || wantTop1)) {
            val out = ArrayList<PyCandidate>(ranked.size + 1)
            ranked.forEachIndexed { i, c -> if (i != cur) out.add(c) }
            out.add(minOf(target, out.size), if (cur >= 0) ranked[cur] else PyCandidate(w, seq.length))
            return out
        }
        return ranked
    }

    /** 长码整句 DP 结果插到置顶词（人称/领域/已选）之后，再补 DP 备选。 */
    private fun withSentenceDp(ranked: List<PyCandidate>, seq: String, limit: Int): List<PyCandidate> {
        if (!fullLoaded || seq.length < 6) return ranked
        val res = t9SentenceDecode(seq, dpPrev()) ?: return ranked
        val dp = res.text
        if (dp.length < 2) return ranked
        if (dp.length == 2) {
            if (freqOf(dp) <= 0 && !data.hotFreq.containsKey(dp)) return ranked
            val base = maxOf(freqOf(dp), 1)
            // 同码另有词频远高于 DP 结果的词 → 不插
            if (t9DpWords(seq).any { it != dp && freqOf(it) > base * 4.0 }) return ranked
        }
        val pinned = HashSet<String>()
        data.personalByDigits[seq]?.let { pinned.addAll(it) }
        data.domainByDigits[seq]?.forEach { pinned.add(it.text) }
        var at = 0
        while (at < ranked.size && ranked[at].text != dp &&
            (ranked[at].text in pinned || ranked[at].consume >= seq.length && selectedOnCode(seq, ranked[at].text))
        ) at++
        val cur = ranked.indexOfFirst { it.text == dp }
        if (cur in 0..at) return withDpAlts(ranked, cur, res, seq, limit)
        val top = ranked.getOrNull(at)
        if (top != null) {
            val t = top.text
            if (t.length >= 2 && data.hotFreq.containsKey(t) && !data.hotFreq.containsKey(dp) &&
                (spellsExactly(t, seq) || t.length == dp.length && top.consume >= seq.length)
            ) at++
        }
        val out = ArrayList<PyCandidate>(ranked.size + 1)
        ranked.forEachIndexed { i, c ->
            if (i == at) out.add(PyCandidate(dp, seq.length))
            if (c.text != dp) out.add(c)
        }
        if (at >= ranked.size) out.add(PyCandidate(dp, seq.length))
        return withDpAlts(out, minOf(at, out.size - 1), res, seq, limit)
    }

    /** 在 DP 结果之后穿插 DP 备选（长码可把第一个备选提前），并截到 limit。 */
    private fun withDpAlts(list: List<PyCandidate>, at: Int, res: T9DpResult, seq: String, limit: Int): List<PyCandidate> {
        val cap = if (seq.length >= 13) 16 else 3
        val slot = maxOf(at + 1, 5)
        val head = list.take(slot).map { it.text }.toHashSet()
        val alts = if (res.text.length < 3) emptyList<String>() else
            res.alts.filter { it.length >= 3 }.distinct().take(cap).filter { it !in head }
        if (alts.isEmpty()) return if (list.size > limit) list.subList(0, limit) else list
        val altSet = alts.toHashSet()
        val rest = (at + 1 until list.size).map { list[it] }.filter { it.text !in altSet }
        val front = if (seq.length >= 9) alts.take(1) else emptyList()
        val frontFrom = minOf(maxOf(at + 1, 2), slot) - (at + 1)
        val from = slot - (at + 1)
        val out = ArrayList<PyCandidate>(list.size + alts.size)
        for (i in 0..at) out.add(list[i])
        out.addAll(rest.take(frontFrom))
        front.forEach { out.add(PyCandidate(it, seq.length)) }
        out.addAll(rest.subList(minOf(frontFrom, rest.size), minOf(from, rest.size)))
        alts.drop(front.size).forEach { out.add(PyCandidate(it, seq.length)) }
        out.addAll(rest.drop(from))
        return if (out.size > limit) out.subList(0, limit) else out
    }

    /** 短码按上文（同一输入焦点）重排置顶词之后的前 8 位。 */
    private fun withShortContext(ranked: List<PyCandidate>, seq: String): List<PyCandidate> {
        val prev = contextWord
        if (!fullLoaded || seq.length > 4 || ranked.size < 2 || prev.isEmpty()) return ranked
        if (inputSession.focusToken.isEmpty() || inputSession.focusToken != contextWordFocus) return ranked
        val row = data.bi[prev.last().toString()]
        val fullSyl = HashSet<Char>()
        data.sylByDigits[seq]?.forEach { syl -> data.chars[syl]?.forEach { fullSyl.add(it) } }
        val pinned = HashSet<String>()
        data.personalByDigits[seq]?.let { pinned.addAll(it) }
        data.domainByDigits[seq]?.forEach { pinned.add(it.text) }
        var from = 0
        while (from < ranked.size && ranked[from].text in pinned) from++
        val top = ranked[0].text
        // 首位单字不是完整音节字、但上文二元很强且读音以该码开头 → 视为上文注入的首位，保留不动
        val injectedTop = seq.length in 2..3 && top.length == 1 && top[0] !in fullSyl &&
            (row?.get(top) ?: 0) >= 20000 &&
            data.charReadings[top[0]]?.any { PinyinData.lettersToDigits(it).startsWith(seq) } == true
        if (from == 0 && injectedTop) from = 1
        val zone = minOf(ranked.size, 8)
        if (zone - from < 2) return ranked
        return rerankByContext(ranked, from, zone, prev, seq,
            { c -> c.consume >= seq.length && (c.text.length != 1 || c.text[0] in fullSyl) },
            { t -> spellsExactly(t, seq) })
    }
    private var userPairs: Map<String, Map<String, Int>> = emptyMap()
    /** A single char fits if it is in fullSyl; a longer word fits only if it types the whole seq. */
    internal fun withShortContextFits(
        fullSyl: HashSet<Char>,
        seq: String,
        c: PyCandidate
    ): Boolean {
        return if (c.text.length == 1) {
            fullSyl.contains(c.text[0])
        } else {
            typesFully(c.text, seq)
        }
    }

    /** Reorders the leading homophones by the context word when a full syllable is typed. */
    private fun withContext26(
        ranked: List<PyCandidate>,
        full: String,
    ): List<PyCandidate> {
        val prev = this.contextWord
        if (!this.fullLoaded || full.length > 4 || ranked.size < 2) {
            return ranked
        }
        if (prev.isEmpty()) {
            return ranked
        }
        if (!this.data.syllables.contains(full)) {
            return ranked
        }
        if (this.inputSession.focusToken.isEmpty() || this.inputSession.focusToken != this.contextWordFocus) {
            return ranked
        }
        // Only single chars that have the typed syllable as a reading may move.
        val zone = minOf(ranked.size, 8)
        val fits: (PyCandidate) -> Boolean = { c ->
            c.text.length == 1 && (data.charReadings[c.text[0]]?.contains(full) == true)
        }
        val exact: (String) -> Boolean = { false }
        return rerankByContext(ranked, 0, zone, prev, full, fits, exact)
    }

    /** Moves candidates in from..zone that pair well with prev to the front of that block. */
    private fun rerankByContext(
        ranked: List<PyCandidate>,
        from: Int,
        zone: Int,
        prev: String,
        code: String,
        fits: (PyCandidate) -> Boolean,
        exact: (String) -> Boolean,
    ): List<PyCandidate> {
        var out = ranked
        val prevRow = this.data.wbIds.get(prev) ?: -1

        // Char bigram pass: candidates strongly paired with the last char of prev go first.
        val row: Map<String, Int>? = this.data.bi.get(prev.last().toString())
        if (row != null) {
            val strong: MutableList<Pair<PyCandidate, Double>> = ArrayList()
            val others: MutableList<PyCandidate> = ArrayList()
            var i = from
            val n = zone
            while (i < n) {
                val c: PyCandidate = out[i]
                val t: String = c.text
                val p: Int = if (t.length != 1 && !exact(t)) 0 else row.get(t.substring(0, 1))?: 0
                val wb: Double = wordBiScore(prevRow, t)
                val real: Boolean = !(t.length != 1 && curatedFreq(t) <= 0)
                if ((p >= 1000 || wb >= 2.0) && real && fits(c)) strong.add(c to p + wb * 10000.0)
                else others.add(c)
                i++
            }
            if (strong.isNotEmpty()) {
                strong.sortByDescending { it.second }
                out =
                    out.subList(0, from) +
                            strong.map { it.first } + others + out.subList(zone, out.size)
            }
        }
        // Word context pass: user pairs, ctxNext pairs and word bigrams go first.
        val wrow: Map<String, Int>? = this.data.ctxNext.get(prev)
        val urow: Map<String, Int>? = this.userPairs.get(prev)
        if (wrow != null || urow != null) {
            val hits: MutableList<Pair<PyCandidate, Double>> = ArrayList()
            val rest: MutableList<PyCandidate> = ArrayList()
            var i = from
            while (i < zone) {
                val c: PyCandidate = out[i]
                val ws: Int = wrow?.get(c.text)?: 0
                val us: Int = (urow?.get(c.text)?: 0)
                val sc = ws + us * 100000.0
                val wb: Double = wordBiScore(prevRow, c.text)
                if (sc > 0 && fits(c)) hits.add(c to sc + 1_000_000_000.0)
                else if (wb > 0 && fits(c)) hits.add(c to (5000.0 * wb))
                else rest.add(c)
                i++
            }
            if (hits.isNotEmpty()) {
                if (hits.size > 1) hits.sortByDescending { it.second }
                val head: PyCandidate = out[from]
                // A pair hit displaces the head; word-bigram hits alone keep it first.
                val keepHead = hits[0].second < 1_000_000_000.0
                out =
                    ArrayList<PyCandidate>(out.size).apply {
                        addAll(out.subList(0, from))
                        if (keepHead) add(head)
                        for (h in hits) if (!keepHead || h.first !== head) add(h.first)
                        for (r in rest) if (!keepHead || r !== head) add(r)
                        addAll(out.subList(zone, out.size))
                    }
            }
        }
        // Put the original head back if it consumed the whole code and has a higher
        // code count than the candidate that replaced it.
        val was = ranked[from]
        val now = out[from]
        if (now !== was && was.consume >= code.length) {
            val cw: Int = codeCount(code, was.text)
            val cn: Int = codeCount(code, now.text)
            if (cw > cn) {
                val l = out.toMutableList()
                l.remove(was)
                l.add(from, was)
                out = l
            }
        }
        return out
    }

    /**
     * After a numeral context word (other than a lone 一), moves the best-ranked
     * measure word that consumes and exactly reads the code to the front.
     */
    private fun withClassifier(
        cands: List<PyCandidate>,
        code: String,
        t9: Boolean,
    ): List<PyCandidate> {
        val prev: String = contextWord
        if (prev == "一" || !NUMERAL_CONTEXT.matches(prev)) return cands
        if (contextWordFocus != inputSession.focusToken) return cands
        var best = -1
        var bestRank = 59
        var i = 0;
        val n = minOf(cands.size, 32)
        while (i < n) {
            val c = cands[i]
            if (c.text.length == 1 && c.consume >= code.length) {
                val r = "个天次年点块位件条只本杯分岁元号月周遍张家种斤瓶台辆节层份场句口双套顿趟米秒页集章首头支把根封所间座部群批期名包盒箱袋".indexOf(c.text)
                if (r in 0..<bestRank && if (t9) spellsExactly(c.text, code) else data.charReadings[c.text[0]]?.contains(code) == true) {
                    best = i
                    bestRank = r
                }
            }
            i++
        }
        return if (best > 0) listOf(cands[best]) + cands.filterIndexed { idx, _ -> idx != best } else cands
    }

    /** True if each char of w from i on types the code from at on, by the digits of a
     * full reading or by the first digit of a longer reading, ending exactly at its end. */
    private fun typesFully(w: String, code: String, i: Int = 0, at: Int = 0): Boolean {
        if (i == w.length) return at == code.length
        val rs: List<String>? = data.charReadings[w[i]]
        if (rs == null) return false
        for (r in rs) {
            val d: String = PinyinData.lettersToDigits(r)
            if (code.startsWith(d, at) && typesFully(w, code, i + 1, at + d.length)) return true
            if (d.length > 1 && at < code.length && code.get(at) == d.get(0) &&
                typesFully(w, code, i + 1, at + 1)
            ) return true
        }
        return false
    }

    /** Adds chars that often follow the last context char (bigram count of at least
     * 20000) and have a reading whose digits start with seq. */
    private fun injectContextChars(pool: MutableList<PoolItem>, seq: String) {
        if (seq.length !in 1..3 || contextWord.isEmpty()) return
        if (inputSession.focusToken.isEmpty() || inputSession.focusToken != contextWordFocus) return
        val prev = contextWord.lastOrNull()?.toString()?: return
        val row = data.bi[prev]?: return
        for ((ch, row_) in row) {
            if (row_ < 20000 || ch.length != 1) continue
            val rs = data.charReadings[ch[0]]?: continue
            if (rs.any { PinyinData.lettersToDigits(it).startsWith(seq) }) {
                pool.add(PoolItem(ch, seq.length, row_.toDouble(), 6.0))
            }
        }
    }

    /** Reachable chars: syllables whose T9 digit-seq equals ours that have no candidate yet. */
    private fun withReachableChars(
        ranked: List<PyCandidate>,
        seq: String,
        limit: Int,
    ): List<PyCandidate> {
        if (seq.length !in 1..4)
            return ranked

        var have = ranked.take(limit).mapTo(HashSet()) { it.text }
        val missing = ArrayList<String>() // exact reading
        val fuzzy = ArrayList<String>() // fuzzy-variant reading
        for (syl in data.syllables) {
            if (PinyinData.lettersToDigits(syl) != seq) continue
            for (ch in data.chars[syl] ?: continue) {
                val t = ch.toString()
                if (t in have) continue
                if ((data.uni[t]?: 0) <= 0) continue
                have.add(t)
                missing.add(t)
            }
        }
        // Chars of the fuzzy variants of the matching syllables.
        if (fuzzyPairs.isNotEmpty()) for (syl in data.syllables) {
            if (PinyinData.lettersToDigits(syl) != seq) continue
            for (v in fuzzyCharSyllables(syl)) {
                for (ch in data.chars[v] ?: continue) {
                    val t = ch.toString()
                    if (t in have) continue
                    if ((data.uni[t]?: 0) <= 0) continue
                    have.add(t)
                    fuzzy.add(t)
                }
            }
        }
        if (fuzzy.size > 1) fuzzy.sortByDescending { data.uni[it]?: 0 }
        if (missing.isEmpty() && fuzzy.isEmpty()) return ranked

        // The first 48 stay; after them, the top three fuzzy chars, then up to 48 chars
        // (added ones included) before the words.
        val at = minOf(48, ranked.size)
        val head = ranked.subList(0, at)
        val tail = ranked.subList(at, ranked.size)
        val tailChars = ArrayList<PyCandidate>()
        val tailWords = ArrayList<PyCandidate>()
        for (c in tail) (if (c.text.length == 1) tailChars else tailWords).add(c)
        for (t in missing) tailChars.add(PyCandidate(t, seq.length)) // consume = whole seq
        val fuzzyRest = fuzzy.drop(3).toHashSet()
        for (t in fuzzyRest) tailChars.add(PyCandidate(t, seq.length))
        if (tailChars.size > 1) tailChars.sortWith(
            compareByDescending<PyCandidate> { it.text !in fuzzyRest }.thenByDescending { data.uni[it.text]?: 0 }
        )
        val out = ArrayList<PyCandidate>(limit)
        out.addAll(head)
        for (t in fuzzy.take(3)) out.add(PyCandidate(t, seq.length))
        out.addAll(tailChars.take(48))
        out.addAll(tailWords)
        out.addAll(tailChars.drop(48))
        return if (out.size > limit) out.subList(0, limit) else out
    }

    @Throws(IOException::class)
    private fun t9AbbrKeys(seq: String): List<String> {
        var keys = listOf("")
        for (d in seq) {
            val letters = t9InitialLetters(d)
            if (letters.isEmpty()) return emptyList()
            val next = ArrayList<String>(keys.size * letters.length)
            for (k in keys) for (l in letters) next.add(k + l)
            keys = next
        }
        return keys.filter { it in data.abbr }
    }

    /** Decodes a T9 digit run into the best sentence, given the text typed
     *  before it. With [noNg] a long run is decoded without the n-gram model. */
    private fun t9SentenceDecode(seq: String, prev: String = "", noNg: Boolean = false): T9DpResult? {
        val n = seq.length
        if (n > 64) return null
        val long = n >= 9
        val ng = if (long && !noNg && t9NgramOn) ngram else null
        val factoryLong = long && noNg
        val ngKey = if (factoryLong) "|f" else if (long && ng == null) "|o" else ""
        val key = (if (prev.isEmpty()) seq else "$seq|$prev") + ngKey
        synchronized(dpCache) { dpCache[key] }?.let { return it }
        val gen = dpGen
        val beta = if (long) 1.5 else 2.0
        val edge = if (long) 7.0 else 3.0
        val k = if (n >= 9) 16 else 4
        val seed = if (prev.length > 2) prev.substring(prev.length - 2) else prev
        val slotKey = if (factoryLong) "f" else "n"
        val slot = dpSlots[slotKey]?.let { sl ->
            if (sl.seq.length in 4 until n && seq.startsWith(sl.seq) && sl.long == long &&
                sl.ng == (ng != null) && sl.prev == prev) sl else null
        }
        val start = slot?.seq?.length ?: 0
        val layers = if (slot != null) Array(n + 1) { i ->
            if (i <= start) slot.states[i] else ArrayList<T9DpState>(k) }
        else Array(n + 1) { ArrayList<T9DpState>(k) }.also { it[0].add(if (ng != null)
            T9DpState(0.0, seed,
                if (prev.isNotEmpty() && ng.has(prev)) prev else "<s>", "", "<s>")
        else T9DpState(0.0, seed, dpContextWord(prev), "")) }
        val maxChar = 6
        val maxLen = 12
        // Re-expand a window before the reused prefix, so edges crossing the
        // old end of the sequence are rebuilt.
        val from = if (start > 0) maxOf(0, start - 11) else 0
        for (i in from until n) {
            if (layers[i].isEmpty()) continue
            // Collect this position's word + per-syllable edges once, shared
            // by every parent state.
            val wordE = ArrayList<Pair<Int, List<String>>>()
            for (j in maxOf(i + 2, start + 1)..minOf(n, i + maxLen)) {
                val ws = t9DpWords(seq.substring(i, j)); if (ws.isNotEmpty()) wordE.add(j to ws) }
            // rare-reading penalties, parallel to charE (n-gram model only)
            val charE = ArrayList<Triple<Int, String, Double>>()
            val charR = ArrayList<Double>()
            for (l in 1..minOf(maxChar, n - i)) {
                if (i + l <= start) continue
                val syls = data.sylByDigits[seq.substring(i, i + l)] ?: continue
                for (syl in syls) {
                    val head = preferredCharForSyllable(syl)
                    charE.addAll(data.chars[syl]?.take(if (ng != null) 15 else 6)?.map {
                        val ch = it.toString(); Triple(l, ch, if (ch == head) 2.0 else 0.0) } ?: continue)
                    if (ng != null) charR.addAll(data.chars[syl]?.take(15)?.map {
                        rareReadingPenalty(it.toString(), syl) } ?: continue)
                }
            }
            for (st in layers[i]) {
                if (ng != null) {
                    for ((q, ws) in wordE) for (w in ws) {
                        val sc = st.score + ng.logProb(st.lw2, st.lastWord, w) * 1.0 +
                            (logEffProb(w) + w.length * 1.0) * 0.4 - 1.0
                        pushDpNg(layers[q], sc, st, w, q - i, k)
                    }
                    for ((idx, trip) in charE.withIndex()) {
                        val (l, ch, pick) = trip
                        val sc = st.score + ng.logProb(st.lw2, st.lastWord, ch) * 1.0 +
                            (logUniProb(ch) - charR[idx] + pick) * 0.4 - 1.0
                        pushDpNg(layers[i + l], sc, st, ch, l, k)
                    }
                    continue
                }
                // scoring without the n-gram model
                val lastChar = st.text.lastOrNull()?.toString() ?: ""
                val lastChar2 = if (st.text.length >= 2) st.text[st.text.length - 2].toString() else ""
                val rank = if (st.lastWord.isEmpty()) null else ctxRank(st.lastWord)
                val wbRow = if (st.lastWord.isEmpty()) -1 else (data.wbIds[st.lastWord] ?: -1)
                for ((q, ws) in wordE) for (w in ws) {
                    val sc = st.score + logEffProb(w) + dpFluency(w, lastChar, lastChar2) * beta + w.length * 1.0 -
                        edge + ctxWordBonus(rank, w) + wordBiScore(wbRow, w) * 1.6
                    pushDp(layers[q], sc, st, w, q - i, k)
                }
                for ((l, ch, pick) in charE) {
                    val sc = st.score + logUniProb(ch) + dpFluency(ch, lastChar, lastChar2) * beta +
                        pick - edge + ctxWordBonus(rank, ch) + wordBiScore(wbRow, ch) * 1.6
                    pushDp(layers[i + l], sc, st, ch, l, k)
                }
            }
        }
        if (gen == dpGen) dpSlots[slotKey] = T9DpSlot(seq, prev, long, ng != null, layers)
        // n-gram model: add the end-of-sentence score and keep the best
        // state per text.
        var finals: List<T9DpState> = layers[n].toList()
        if (ng != null) {
            val byText = HashMap<String, T9DpState>()
            for (s in finals) {
                val sc = s.score + ng.logProb(s.lw2, s.lastWord, "</s>") * 1.0
                if (byText[s.text]?.let { sc > it.score } != false)
                    byText[s.text] = T9DpState(sc, s.text, s.lastWord, s.cuts, s.lw2)
            }
            finals = byText.values.toList()
        }
        val ranked = finals.sortedByDescending { it.score }
        val best = ranked.firstOrNull() ?: return null
        val text = best.text.substring(seed.length)
        if (text.isEmpty()) return null
        // the 16 best, with the context seed stripped
        val cands = ranked.take(16).map { T9DpState(it.score, it.text.substring(seed.length), it.lastWord, it.cuts, it.lw2) }
        val res = T9DpResult(seq, cands[0].text, dpSpelling(seq, cands[0]),
            cands.drop(1).map { it.text }, cands.map { it.score }, cands)
        if (gen == dpGen) synchronized(dpCache) { dpCache[key] = res }
        return res
    }

    /** T9-ngram sibling of pushDp: one state per (lastWord, lw2) in a layer;
     *  a better score overwrites that state, otherwise the layer keeps the
     *  k best. */
    private fun pushDpNg(layer: MutableList<T9DpState>, score: Double, from: T9DpState,
                         seg: String, codeLen: Int, k: Int) {
        val lw2 = from.lastWord
        for (s in layer) if (s.lastWord == seg && s.lw2 == lw2) {
            if (score > s.score) {
                s.score = score
                s.text = from.text + seg
                s.cuts = from.cuts + seg.length.toChar() + codeLen.toChar()
            }
            return
        }
        if (layer.size < k) { layer.add(T9DpState(score, from.text + seg, seg,
            from.cuts + seg.length.toChar() + codeLen.toChar(), lw2)); return }
        var mi = 0; for (i in 1 until layer.size) if (layer[i].score < layer[mi].score) mi = i
        if (score > layer[mi].score) layer[mi] = T9DpState(score, from.text + seg, seg,
            from.cuts + seg.length.toChar() + codeLen.toChar(), lw2)
    }

    // Penalty ln(0.1/share)*2 for a reading whose share is below 0.1.
    private fun rareReadingPenalty(ch: String, syl: String): Double {
        val s = readingShare[ch]?.get(syl) ?: return 0.0
        return if (s >= 0.1) 0.0 else Math.log(0.1 / maxOf(s, 0.001)) * 2.0
    }

    /** Pinyin spelling of a decoded state: the readings of each cut, joined
     *  by apostrophes; null when a cut has no reading. */
    private fun dpSpelling(seq: String, st: T9DpState): String? {
        val parts = ArrayList<String>()
        var so = 0; var sc = 0; var i = 0
        while (i < st.cuts.length - 1) {
            val tl = st.cuts[i].code; val cl = st.cuts[i + 1].code
            (readingsFor(st.text.substring(sc, sc + tl), seq.substring(so, so + cl))
                ?: return null).let(parts::addAll)
            sc += tl; so += cl; i += 2
        }
        return parts.joinToString("'")
    }

    private fun dpFluency(seg: String, prev: String, prev2: String): Double {
        val base = segmentLmScore(seg, prev, prev2)
        // sentence-final particles at the very start are penalized
        if (prev.isEmpty() && seg[0] in "\u5417\u5462\u5427\u561b\u54af\u55bd\u5566") return base - 2.0
        return base
    }

    internal fun logUniProb(w: String): Double {
        val f = freqOf(w)
        return if (f <= 0) Math.log(1.0 / data.freqTotal) - 8 else Math.log(f / data.freqTotal)
    }

    // Like logUniProb, but with the larger of dictionary and hot-word frequency.
    private fun logEffProb(w: String): Double {
        val f = maxOf(freqOf(w), data.hotFreq[w] ?: 0)
        return if (f <= 0) Math.log(1.0 / data.freqTotal) - 8 else Math.log(f / data.freqTotal)
    }

    private fun ctxWordBonus(rank: Map<String, Int>?, w: String): Double {
        if (rank == null) return 0.0
        val r = rank[w] ?: return 0.0
        return (1.0 - r.toDouble() / rank.size) * 8.0
    }

    private fun parseReadingShare(text: String): Map<String, Map<String, Double>> {
        val root = JSONObject(text).optJSONObject("s") ?: return emptyMap()
        return root.keys().asSequence().associate { ch ->
            val j = root.getJSONObject(ch)
            ch to j.keys().asSequence().associateWith { j.getDouble(it) }
        }
    }
    /** DP 解码的句首种子文本。 */
    @Volatile
    private var dpSeed: String = ""

    private fun ctxRank(prev: String): Map<String, Int>? {
        synchronized(ctxRankCache) {
            ctxRankCache[prev]?.let { return it.ifEmpty { null } }
        }
        val rank = data.ctxNext[prev]?.entries
            ?.sortedByDescending { it.value }
            ?.withIndex()
            ?.associate { it.value.key to it.index }
            ?: emptyMap()
        synchronized(ctxRankCache) { ctxRankCache[prev] = rank }
        return rank.ifEmpty { null }
    }

    /** log P(w|prev) - log P(w)，截断到 0..6。 */
    private fun wordBiScore(prevRow: Int, w: String): Double {
        if (prevRow < 0 || data.wbTotal == 0) return 0.0
        val wi = data.wbIds[w] ?: return 0.0
        val i = Arrays.binarySearch(
            data.wbCols, data.wbRowStart[prevRow], data.wbRowStart[prevRow + 1], wi
        )
        if (i < 0) return 0.0
        val tot = data.wbRowTotal[prevRow]
        val u = data.wbUni[wi]
        if (tot <= 0 || u <= 0) return 0.0
        return (ln(data.wbCounts[i].toDouble() / tot / (u.toDouble() / data.wbTotal)))
            .coerceIn(0.0, 6.0)
    }

    /** 常用音节的首选字。 */
    private fun preferredCharForSyllable(syl: String): String = when (syl) {
        "hao" -> ""; "mei" -> ""; "shi" -> ""; "you" -> ""
        "ge" -> ""; "le" -> ""; "ni" -> ""; "wo" -> ""
        "de" -> ""; "ba" -> ""; "ma" -> ""; "ne" -> ""
        "bu" -> ""; "ta" -> ""; "yao" -> ""
        "men" -> ""; "a" -> ""
        else -> ""
    }

    // 向 DP 层加入状态：同词且末两字相同时只保留高分者，层满时替换最差者。
    private fun pushDp(
        layer: MutableList<T9DpState>, score: Double, from: T9DpState,
        seg: String, codeLen: Int, k: Int
    ) {
        val last = seg.last()
        val last2 = if (seg.length >= 2) seg[seg.length - 2] else from.text.lastOrNull()
        for (s in layer) {
            if (s.lastWord != seg) continue
            if (!sameTail2(s.text, last, last2)) continue
            if (score > s.score) { s.score = score; s.text = from.text + seg
                s.cuts = from.cuts + Char(seg.length) + Char(codeLen) }
            return
        }
        if (layer.size < k) { layer.add(T9DpState(score, from.text + seg, seg, from.cuts + Char(seg.length) + Char(codeLen))); return }
        var w = 0
        for (i in 1 until layer.size) if (layer[i].score < layer[w].score) w = i
        if (score > layer[w].score)
            layer[w] = T9DpState(score, from.text + seg, seg, from.cuts + Char(seg.length) + Char(codeLen))
    }

    /** [a] 以 [last] 结尾，且倒数第二字与 [last2] 相符（[last2] 为 null 时 [a] 只有一字）。 */
    private fun sameTail2(a: String, last: Char, last2: Char?): Boolean {
        val n = a.length
        if (n == 0 || a[n - 1] != last) return false
        return if (last2 == null) n == 1 else (n >= 2 && a[n - 2] == last2)
    }

    /** Multi-char words whose readings spell [code] exactly. */
    private fun t9DpWords(code: String): List<String> {
        synchronized(t9DpWordCache) { t9DpWordCache[code]?.let { return it } }
        val out = (data.t9Fast[code] ?: emptyList())
            .map { it.word }
            .filter { it.length >= 2 && spellsExactly(it, code) }
            .distinct().sortedByDescending { it.length }.take(12)
        synchronized(t9DpWordCache) { t9DpWordCache[code] = out }
        return out
    }

    /** Test hook for [t9DpWords]. */
    internal fun t9DpWordsForTest(code: String): List<String> = t9DpWords(code)

    private fun qwDpSentence(full: String): String? = qwDpSentences(full).firstOrNull()

    /** Same DP path as [qwDpSentence], but keeps the alternatives. */
    internal fun qwDpSentences(full: String): List<String> {
        val digits = PinyinData.lettersToDigits(full)
        if (digits.length != full.length) return emptyList()
        return t9SentenceDecode(digits, dpPrev())?.let { r ->
            (listOf(r.text) + r.alts).filter { spellsLetters(it, full, 0, 0) }
        } ?: emptyList()
    }

    /** Can this word be spelled from [py] only with fuzzy reading swaps? */
    internal fun fuzzyOnlyReading(w: String, py: String): Boolean =
        fuzzyPairs.isNotEmpty() && !spellsLoose(w, py, 0, 0, false) && spellsLoose(w, py, 0, 0, true)

    /** Reading match that may end mid-syllable, optionally tolerating fuzzy swaps. */
    private fun spellsLoose(w: String, keys: String, i: Int, at: Int, fz: Boolean): Boolean {
        if (at == keys.length) return i > 0
        if (i == w.length) return false
        val rs = data.charReadings[w[i]] ?: return false
        val rest = keys.substring(at)
        for (r in rs) {
            for (v in if (fz) fuzzyVariantsForSyllable(r) else listOf(r)) {
                if (v.startsWith(rest)) return true
                if (keys.startsWith(v, at) && spellsLoose(w, keys, i + 1, at + v.length, fz)) return true
            }
        }
        return false
    }

    /** [w] spells exactly letters [keys] through readings. */
    private fun spellsLetters(w: String, keys: String, i: Int, at: Int): Boolean {
        if (i == w.length) return at == keys.length
        val rs = data.charReadings[w[i]] ?: return false
        for (r in rs) {
            if (keys.startsWith(r, at) && spellsLetters(w, keys, i + 1, at + r.length)) return true
        }
        return false
    }

    /** True when some reading sequence of [w] tiles the T9 [code] exactly. */
    private fun spellsExactly(w: String, code: String): Boolean = readingsFor(w, code) != null

    /** Word reading sequence that tiles [code] exactly, with the char's primary reading first. */
    private fun readingsFor(w: String, code: String, i: Int = 0, at: Int = 0): List<String>? {
        if (i == w.length) return if (at == code.length) emptyList() else null
        val all = data.charReadings[w[i]] ?: return null
        val primary = data.charToSyl[w[i]]
        val rs = if (primary != null && primary in all) listOf(primary) + (all - primary) else all
        for (r in rs) {
            val d = PinyinData.lettersToDigits(r)
            if (code.startsWith(d, at)) readingsFor(w, code, i + 1, at + d.length)?.let { return listOf(r) + it }
        }
        return null
    }

    /** Up to 6 letter hypotheses for [seq]; with a [head], only beams with that head. */
    private fun t9Hypotheses(seq: String, head: String): List<String> {
        if (head.isEmpty()) return t9Decode(seq).take(6)
        return t9DecodeScored(seq).asSequence()
            .filter { it.head == head }
            .map { it.letters }
            .distinct()
            .take(6)
            .toList()
    }

    /** 数字串对应的显示拼音。 */
    fun t9Spelling(digits: String, head: String = ""): String {
        if (!coreLoaded) return digits
        val d = digits.trimEnd('\'')
        // 无分隔符时，若整句解码与首选候选一致，用整句读音。
        if (head.isEmpty() && fullLoaded && '\'' !in d) {
            val seq = d.filter { it in '2'..'9' }
            if (seq.length >= 6) {
                val top = candidatesT9(d).firstOrNull()?.text
                val r = t9SentenceDecode(seq, dpPrev())
                if (r?.text == top) r?.spelling?.let { return it }
            }
        }
        return beamSpelling(digits, head)
    }

    private fun beamSpelling(digits: String, head: String): String {
        if ('\'' in digits) return digits.split('\'').filter { it.isNotEmpty() }
            .mapIndexed { i, part -> beamSpelling(part, if (i == 0) head else "") }
            .joinToString("'")
        val seq = digits.filter { it in '2'..'9' }
        if (seq.isEmpty()) return digits
        val hypo = t9Hypotheses(seq, head)
        val letters = hypo.firstOrNull() ?: return seq
        if (head.isEmpty()) return displaySpelling(letters)
        val rest = letters.substring(head.length)
        return if (rest.isEmpty()) head else "$head'${displaySpelling(rest)}"
    }

    /** 测试用：清空 T9 beam 缓存与计数。 */
    internal fun clearT9BeamCacheForTest() =
        synchronized(t9BeamCache) { t9BeamCache.clear(); t9DecodeComputes = 0 }

    internal fun t9DecodeComputeCountForTest(): Int =
        synchronized(t9BeamCache) { t9DecodeComputes }

    /** 拼音串的前几个字母是否逐位落在 [seq]（T9 数字串）各键上：逐位查数字→字母 */
    internal fun matchesT9(py: String, seq: String): Boolean {
        if (py.length < seq.length) return false
        for (i in seq.indices) {
            val letters = PinyinData.DIGIT_TO_LETTERS[seq[i]] ?: return false
            if (py[i] !in letters) return false
        }
        return true
    }

    fun currentContextWord(): String = contextWord

    /** @param seed DP 句首种子，默认与 [word] 相同。 */
    fun setContextWord(word: String, seed: String = word) {
        if (contextWord == word && dpSeed == seed &&
            contextWordFocus == inputSession.focusToken) return
        contextWord = word; dpSeed = seed
        lmTail = seed.takeLast(8)
        contextWordFocus = inputSession.focusToken
        contextWordAtMs = System.currentTimeMillis()
        synchronized(cache) { cache.clear() }   // 上下文一变，旧候选全作废
    }

    /**
     * 用宿主文本末尾连续的汉字（最多 8 个）设置上下文；末尾无汉字时返回 false。
     */
    fun seedContextFromHost(before: String): Boolean {
        val tail = before.takeLastWhile { it in '\u4e00'..'\u9fff' }
            .takeLast(8).ifEmpty { return false }
        setContextWord(dpContextWord(tail), tail)
        return true
    }
    /** 本地口述累积的单字 bigram(<=50),云端刷新不覆盖它,与 cloudBi 合并重算 userBi。 */
    @Volatile private var dictatedBi: Map<String, Map<String, Int>> = emptyMap()

    /** 云端单字 bigram,与 dictatedBi 合并重算 userBi。 */
    @Volatile private var cloudBi: Map<String, Map<String, Int>> = emptyMap()

    /** 打字上屏学到的词对,有向:prev→next(仅本地)。 */
    @Volatile private var kbPairs: Map<String, Map<String, Int>> = emptyMap()

    /** 云端词对,单独保存;学习词对 userPairs = kbPairs ∪ cloudWordNext。 */
    @Volatile private var cloudWordNext: Map<String, Map<String, Int>> = emptyMap()

    /** 清句内种子。 */
    fun clearSentenceSeed() {
        if (dpSeed.isEmpty()) return
        dpSeed = ""
        lmTail = ""
        synchronized(cache) { cache.clear() }
    }

    /** 全量词典已加载、当前焦点与 contextWordFocus 一致且种子全为汉字时返回种子,否则返空串。 */
    private fun dpPrev(): String {
        val s = dpSeed
        if (s.isEmpty() || !fullLoaded) return ""
        if (inputSession.focusToken.isEmpty()
            || inputSession.focusToken != contextWordFocus) return ""
        return if (s.all { it in '\u4E00'..'\u9FFF' }) s else ""
    }

    /** 语境尾串→尾词。尾≤1 原样返回；否则从 4 字到 2 字取首个有词频或热度的后缀，都不中取末字。 */
    fun contextWordOf(text: String): String = dpContextWord(text)

    private fun dpContextWord(tail: String): String {
        if (tail.length <= 1) return tail
        for (n in minOf(tail.length, 4) downTo 2) {
            val w = tail.substring(tail.length - n)
            if (max(freqOf(w), data.hotFreq[w] ?: 0) > 0) return w
        }
        return tail.substring(tail.length - 1)
    }

    /** 上下文强度 ctx(w)∈[0,1]:P(cur|ctx) = freq(ctx,cur) / Σfreq(ctx,·)。
     *  没学到该 ctx → null。 */
    private fun contextStrengthOf(text: String): Double? {
        if (contextWord.isEmpty()) return null
        val m = userPairs[contextWord] ?: return null
        val tot = m.values.sum()
        if (tot <= 0) return null
        return (m[text] ?: 0).toDouble() / tot
    }

    /** 上下文下一词候选：用户词对取频次最高的 4 个，再按词典 ctxNext 频次补足到 limit。 */
    fun predict(limit: Int = 6): List<String> {
        if (contextWord.isEmpty() || contextWordFocus != inputSession.focusToken) return emptyList()
        val out = LinkedHashSet<String>()
        userPairs[contextWord]?.entries?.sortedByDescending { it.value }
            ?.take(4)?.forEach { out.add(it.key) }
        data.ctxNext[contextWord]?.entries?.sortedByDescending { it.value }
            ?.forEach { if (out.size < limit) out.add(it.key) }
        return out.filter { it.isNotEmpty() && it != contextWord }.take(limit)
    }

    /** 学习词对的 prev 键:焦点一致时为 [contextWord],否则空串。 */
    fun learningContextKey(): String = if (contextWord.isNotEmpty() && contextWordFocus == inputSession.focusToken) contextWord else ""

    /** 记录一次选词 prev→next,同时计入 userPairs 与 kbPairs。 */
    private fun notePairPick(prev: String, next: String) {
        if (prev == next) return
        if (!KeyboardPairStore.validWord(prev) || !KeyboardPairStore.validWord(next)) return
        val m = HashMap(userPairs[prev] ?: emptyMap()); m[next] = (m[next] ?: 0) + 1
        userPairs = HashMap(userPairs).apply { this[prev] = m }

        val km = HashMap(kbPairs[prev] ?: emptyMap()); km[next] = (km[next] ?: 0) + 1
        kbPairs = HashMap(kbPairs).apply { this[prev] = km }
        synchronized(cache) { cache.clear() }
    }

    /** 恢复学习词对：kbPairs=本地打字学习，userPairs=kbPairs ∪ cloudWordNext。 */
    fun restorePairs(pairs: Map<String, Map<String, Int>>) {
        if (pairs.isEmpty() && cloudWordNext.isEmpty()) return
        kbPairs = pairs
        userPairs = maxTables(pairs, cloudWordNext, Int.MAX_VALUE)
        synchronized(cache) { cache.clear() }
    }

    /**
     * 恢复云端数据：单字 bigram 只留单字键，存入 cloudBi 并与 dictatedBi 合并为 userBi(<=50)；
     * 词对只留有效词且去掉自指，存入 cloudWordNext 并与 kbPairs 合并为 userPairs。
     */
    fun restoreCloudBigrams(
        bi: Map<String, Map<String, Int>>,
        wordNext: Map<String, Map<String, Int>>,
    ) {
        cloudBi = bi
            .filterKeys { it.length == 1 }
            .mapValues { (_, v) -> v.filterKeys { it.length == 1 } }
            .filterValues { it.isNotEmpty() }
        cloudWordNext = wordNext
            .filterKeys { KeyboardPairStore.validWord(it) }
            .mapValues { (p, row) ->
                row.filterKeys { n -> n != p && KeyboardPairStore.validWord(n) }
            }
            .filterValues { it.isNotEmpty() }
        // 词级 = kb(打字本地) ∪ cloud(云端)；kbPairs 不动。
        userPairs = maxTables(kbPairs, cloudWordNext, Int.MAX_VALUE)
        userBi = maxTables(dictatedBi, cloudBi, 50)
        clearDecodeCaches()
    }

    /** 两表逐项取较大值并截到 cap；b 为空时直接返回 a。 */
    private fun maxTables(
        a: Map<String, Map<String, Int>>,
        b: Map<String, Map<String, Int>>,
        cap: Int,
    ): Map<String, Map<String, Int>> {
        if (b.isEmpty()) return a
        val out = HashMap<String, HashMap<String, Int>>(a.size + b.size)
        for (t in listOf(a, b)) for ((p, row) in t) {
            val dst = out.getOrPut(p) { HashMap(row.size + 2) }
            for ((n, v) in row) {
                val cv = dst[n] ?: 0
                if (v > cv) dst[n] = minOf(v, cap)
            }
        }
        return out
    }

    /** 上下文加分：学过的词对给 ln(c+1)+4；否则按词典 ctxNext 计 PMI，得 max(0, 0.6·PMI+2.5)；无上下文或焦点不一致为 0。 */
    private fun pairBoost(text: String): Double {
        if (contextWord.isEmpty()) return 0.0
        if (contextWordFocus != inputSession.focusToken) return 0.0
        userPairs[contextWord]?.get(text)?.let { return ln(it + 1.0) + 4.0 }
        val row = data.ctxNext[contextWord] ?: return 0.0
        val c = row[text] ?: return 0.0
        val tot = data.ctxTotal[contextWord] ?: return 0.0
        val pmi = ln(c.toDouble() / tot) - ln((freqOf(text) + 1.0) / data.freqTotal)
        return max(0.0, 0.6 * pmi + 2.5)
    }

    fun restoreDictated(counts: Map<String, Int>) {
        // 只收 ≥2 次且 ≥2 字的词,频次上限 60。
        dictated = counts.filter { (w, c) -> c >= 2 && w.length >= 2 }.mapValues { it.value.coerceAtMost(60) }
        synchronized(cache) { cache.clear() }
    }

    /** 词在词典词频表中的对数概率 ln(f/N)；核心词典未加载或词不在表中返 null。 */
    fun dictatedLogProb(w: String): Double? {
        if (!coreLoaded) return null
        val f = data.wordFreq[w] ?: return null
        return ln(f.coerceAtLeast(1).toDouble() / data.freqTotal)
    }
    /** 核心词典是否已加载。 */
    fun isCoreLoaded() = coreLoaded

    /** 加载本地口述累积的单字 bigram(<=50)。只动 dictatedBi,
     *  再与 cloudBi 合并重算 userBi。 */
    fun restoreDictatedPairs(pairs: Map<String, Int>) {
        val out = HashMap<String, HashMap<String, Int>>()
        for ((k, c) in pairs) {
            if (k.length != 2 || c <= 0) continue
            val prev = k.substring(0, 1)
            out.getOrPut(prev) { HashMap(4) }[k.substring(1)] = c.coerceAtMost(50)
        }
        dictatedBi = out
        userBi = maxTables(dictatedBi, cloudBi, 50)
        clearDecodeCaches()
    }

    /** 拼写形态:完全拼出为 "f";数字串与词等长为 "a";其余为 "m"。 */
    fun t9FormOf(word: String, digits: String): String =
        if (spellsExactly(word, digits)) "f" else if (digits.length == word.length) "a" else "m"

    /** 清空解码相关缓存:cache、dpCache、Dp 槽位与 t9BeamCache。 */
    private fun clearDecodeCaches() {
        synchronized(cache) { cache.clear() }
        synchronized(dpCache) { dpCache.clear() }
        clearDpSlots()
        synchronized(t9BeamCache) { t9BeamCache.clear() }
    }

    /** 恢复选词频次,与已有值取较大者。 */
    fun restoreSelections(freq: Map<String, Int>) {
        if (freq.isEmpty()) return
        for ((w, f) in freq) selectionFreq.merge(w, f) { a, b -> maxOf(a, b) }
        synchronized(cache) { cache.clear() }
    }

    /**
     * 按读音返回候选单字(先查 charsFull,再查 chars),去重后排序。
     * 读音为空或无记录返空。
     */
    fun charsForReading(reading: String): List<String> {
        if (reading.isEmpty()) return emptyList()
        val raw = data.charsFull[reading] ?: data.chars[reading] ?: return emptyList()
        return raw.toList()
            .distinct()
            .sortedByDescending { PinyinData.readingRank(it, reading) }
            .map { it.toString() }
    }
    private var lastSelTime = 0L   // 墙钟毫秒，保证严格递增
    private var selSeq = 0L

    // 把缓冲区切成音节，只留字表里有读音的，去重
    fun readingsOf(buffer: String): List<String> {
        if (buffer.isEmpty()) return emptyList()
        val s = buffer.lowercase(Locale.ROOT)
        return segment(s).filter { data.chars.containsKey(it) }.distinct()
    }

    fun recordSelection(word: String, code: String = "") {
        if (word.isEmpty()) return
        selectionFreq.merge(word, 1) { a, b -> a + b }
        // 空 code 只记频，不记那一编码的选取
        if (code.isNotEmpty()) {
            synchronized(codeSel) {
                val r = codeSel.getOrPut(code) { HashMap(2) }.getOrPut(word) { CodeSel() }
                r.count++
                lastSelTime = maxOf(System.currentTimeMillis(), lastSelTime + 1)
                r.time = lastSelTime
                selSeq++
                r.seq = selSeq
                r.fresh = true
                // 全小写拼音码：清掉同码下其他造词记录
                if (code.all { it in 'a'..'z' })
                    codeSel[code]?.entries?.removeAll { it.key != word && it.value.composed }
            }
        }
        synchronized(cache) { cache.clear() }   // 改学词频 → 旧候选顺序失效
    }

    internal fun selectionCount(word: String): Int = selectionFreq[word] ?: 0

    fun cloudGuarded(text: String, code: String, t9: Boolean): Boolean {
        if (selectedOnCode(code, text)) return true
        return if (t9) text in (data.t9ChatPin[code]?.map { it.first } ?: emptyList()) ||
            (data.personalByDigits[code]?.contains(text) == true) || data.t9Learned[code]?.first == text
        else (data.personalByPy[code]?.contains(text) == true || ctxPick(code) == text)
    }

    fun placeHeadIsSolid(text: String, code: String, t9: Boolean): Boolean {
        if (selectedOnCode(code, text)) return true
        val solid = if (t9) (data.personalByDigits[code]?.contains(text) == true ||
            data.domainByDigits[code]?.any { it.text == text } == true ||
            data.t9Learned[code]?.first == text)
        else (data.personalByPy[code]?.contains(text) == true || data.domainByPy[code]?.any { it.text == text } == true)
        // 无个人/领域证据时，退回看词频
        return solid || (data.wordFreq[text] ?: 0) >= 300
    }

    // 26 键：整串须是全小写、能切成 ≥2 个真音节且切分能拼回原串
    fun placeSpellable26(key: String): Boolean {
        if (key.length < 5 || key.length >= 31) return false
        if (!key.all { it in 'a'..'z' }) return false
        val segs = segment(key)
        if (segs.size < 2 || segs.joinToString("") != key || !segs.all { data.syllables.contains(it) }) return false
        return true
    }

    // 造词学习：2~6 个汉字，编码须是纯 T9 数字或纯小写拼音；记一次选取并标为造词
    fun learnComposedWord(word: String, code: String): Boolean {
        if (word.length < 2 || word.length >= 7 ||
            !word.all { it in '\u4E00'..'\u9FFF' || it in '\u3400'..'\u4DBF' }) return false
        val t9 = code.isNotEmpty() && code.all { it in '2'..'9' }
        val eng = code.isNotEmpty() && code.all { it in 'a'..'z' }
        if (!t9 && !eng) return false
        recordSelection(word, code)
        synchronized(codeSel) {
            codeSel[code]?.get(word)?.composed = true
        }
        return true
    }

    // 该编码最近一次选取若是造词，则把它放到首位
    private fun withComposed26(ranked: List<PyCandidate>, full: String): List<PyCandidate> {
        val w = synchronized(codeSel) {
            codeSel[full]?.entries?.maxByOrNull { it.value.seq }?.takeIf { it.value.composed }?.key
        }
        if (w == null) return ranked
        if (ranked.firstOrNull()?.text == w) return ranked
        val i = ranked.indexOfFirst { it.text == w }
        val out = ArrayList<PyCandidate>(ranked.size + 1)
        out.add(if (i >= 0) ranked[i] else PyCandidate(w, full.length))
        ranked.forEachIndexed { index, c -> if (index != i) out.add(c) }
        return out
    }

    // 按上文 + 编码查上次在此语境下选的词
    private fun ctxPick(code: String): String? {
        val prev = learningContextKey()
        return synchronized(ctxCodeLast) { ctxCodeLast["$prev\u0001$code"] }
    }

    // 语境选词若能吃满整串，则提到首位
    private fun withCtxPick26(ranked: List<PyCandidate>, full: String): List<PyCandidate> {
        val w = ctxPick(full) ?: return ranked
        val i = ranked.indexOfFirst { it.text == w }
        if (i > 0 && ranked[i].consume >= full.length) {
            val out = ArrayList<PyCandidate>(ranked.size)
            out.add(ranked[i])
            ranked.forEachIndexed { index, c -> if (index != i) out.add(c) }
            return out
        }
        return ranked
    }
    @Volatile
    internal var residentialOff = false
    private fun loadResidentialExtra(src: AssetSource) {
        val m = HashMap<String, MutableList<String>>()
        runCatching {
            src.open("pinyin_residential_extra.tsv").bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.isBlank() || line.startsWith("#")) return@forEach
                    val f = line.split('\t')
                    if (f.size < 2) return@forEach
                    val w = f[0].trim()
                    val py = f[1].trim().split(' ').filter { it.isNotEmpty() }.joinToString("")
                    if (w.length < 3 || w.any { !(it in '\u4e00'..'\u9fff' || it in '\u3400'..'\u4dbf') }) {
                        return@forEach
                    }
                    if (py.isEmpty() || py.any { it !in 'a'..'z' }) return@forEach
                    m.getOrPut(PinyinData.lettersToDigits(py)) { ArrayList(1) }.let {
                        if (w !in it) it.add(w)
                    }
                }
            }
        }.onFailure { Log.w("PinyinEngine", "补充小区名表读不了", it) }
        residentialExtra = m
    }

    // 按數字碼查小區名：手補表在前，OSM 結果去重後接在後面；字面拼碼時只留讀得通的
    private fun residentialAt(key: String, t9: Boolean): List<String> {
        if (residentialOff || key.length < 4) return emptyList()
        val seq = if (t9) key else PinyinData.lettersToDigits(key)
        if (seq.length != key.length || seq.any { it !in '2'..'9' }) return emptyList()
        val extra = residentialExtra[seq].orEmpty()
        val osm = residential?.lookup(seq).orEmpty()
        var hits = if (extra.isEmpty()) osm else extra + osm.filter { it !in extra } // 手補放前，OSM 去重接後
        if (!t9) hits = hits.filter { readsAs(it, 0, key, 0) }
        return hits
    }

    /** 字面拼碼時小區名要照字母拼得完整才收。*/
    private fun readsAs(word: String, wi: Int, key: String, ki: Int): Boolean {
        if (wi == word.length) return ki == key.length
        val rs = data.charReadings[word[wi]]
        if (rs.isNullOrEmpty()) return key.length - ki >= word.length - wi
        for (r in rs) if (key.startsWith(r, ki) && readsAs(word, wi + 1, key, ki + r.length)) return true
        return false
    }

    /** 把小區名併進候選列表：首位是弱候選、前段又沒有同字數的有頻對手時，首個小區名頂到首位；
     *  其餘小區名排在前段之後（前 8 位內已有的不動）。*/
    private fun withResidential(
        out: List<PyCandidate>, key: String, t9: Boolean
    ): List<PyCandidate> {
        if (out.isEmpty() || !fullLoaded) return out
        val res = residentialAt(key, t9)
        if (res.isEmpty()) return out
        val lst = out.toMutableList()
        var at = minOf(8, lst.size)
        val headContrast = lst[0].let { a ->
            if (t9) t9HeadMarked(a.text, key)
            else selectedOnCode(key, a.text) ||
                data.personalByPy[key]?.contains(a.text) == true ||
                data.domainByPy[key]?.any { it.text == a.text } == true
        }
        val headScored = if (t9) {
            data.t9Fast[key].orEmpty().any { it.word == lst[0].text } ||
                data.t9ChatPin[key].orEmpty().any { it.first == lst[0].text } ||
                fullCodeLexiconWords(key).contains(lst[0].text)
        } else data.words[key]?.contains(lst[0].text) == true
        val headWeak = lst[0].let { it.text.length >= 2 && it.emojiTrigger == null && !it.phrase &&
            !it.cloud && !it.en && !headContrast && !headScored &&
            freqOf(it.text) <= 0 && !data.hotFreq.containsKey(it.text) &&
            it.text != res[0] }
        // 同碼同字數另一個有詞頻的詞已在前段就不搶首位
        val resTop = res[0]
        val resRival = lst.take(at).any {
            it.text != resTop && it.text.length == resTop.length &&
            it.consume >= key.length && (freqOf(it.text) > 0 || data.hotFreq.containsKey(it.text)) }
        if (headWeak && !resRival) {
            val hd = lst.indexOfFirst { it.text == resTop }
            val r0 = if (hd >= 0) lst.removeAt(hd) else PyCandidate(resTop, key.length)
            lst.add(0, r0); at = minOf(8, lst.size)
        }
        for (w in res) {
            val i = lst.indexOfFirst { it.text == w }
            if (i >= 0 && i < at) continue
            val c = if (i >= 0) lst.removeAt(i) else PyCandidate(w, key.length)
            lst.add(minOf(at, lst.size), c)
            at++
        }
        return lst
    }

    /** 單元測試用。 */
    internal fun isBrandWordForTest(w: String): Boolean = w in brandWords

    class CommitLearning(val composedOk: Boolean, val codeMru: List<CodeMruRow>?)

    /** 品牌词排到次选：只在前 7 个候选里找 */
    private fun preferBrandSecond(out: List<PyCandidate>, code: String): List<PyCandidate> {
        val brands = brandWords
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
        if (picked < 0 && b == 0) return out
        if (picked == 0 && b == 1) return out
        val res = ArrayList<PyCandidate>(out.size)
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
        for (i in lim - 1 downTo 0) {
            val c = (res ?: out)[i]
            if (c.text in fullOnly && personal?.contains(c.text) != true && !spellsWhole(c.text)) {
                if (res == null) res = ArrayList(out)
                res.removeAt(i)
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

    private const val MRU_DECAY_MS = 14L * 24 * 3600 * 1000   // codeSel 半衰期 14 天：久未用的旧选择随时间 0.5^(Δ/半衰)→0

    fun restoreCodeMru(rows: List<CodeMruRow>) {
        if (rows.isEmpty()) return
        synchronized(codeSel) {
            for (r in rows) {
                val c = codeSel.getOrPut(r.code) { HashMap(2) }.getOrPut(r.word) { CodeSel() }
                if (r.time > c.time) c.time = r.time
                if (r.count > c.count) c.count = r.count
                // 只有纯字母码段才记为自组词
                if (r.code.all { it in 'a'..'z' } && r.composed) c.composed = true
                if (r.time > lastSelTime) lastSelTime = r.time
            }
            // 按时间重新编号，恢复选择的先后顺序
            codeSel.values.flatMap { it.values }.sortedBy { it.time }.forEach {
                selSeq++
                it.seq = selSeq
            }
        }
        synchronized(cache) { cache.clear() }
    }

    private fun withCodeMru(ranked: List<PyCandidate>, seq: String, limit: Int): List<PyCandidate> {
        val now = System.currentTimeMillis()
        val sels = synchronized(codeSel) {
            codeSel[seq]?.map { (w, r) ->
                val decayed = Math.pow(0.5, maxOf(0L, now - r.time).toDouble() / MRU_DECAY_MS) * r.count
                Triple(w, decayed, r.seq to r.fresh)
            }
        } ?: return ranked
        val hits = sels.filter { (w) ->
            if (w.length == 1) spellsExactly(w, seq)
            else w.length <= seq.length && typesFully(w, seq)
        }
        if (hits.isEmpty()) return ranked
        // 新选择优先；其余按衰减次数（需两倍优势）、选择顺序、词频排序
        val sorted = hits.sortedWith { a, b ->
            val fa = a.third.second
            val fb = b.third.second
            when {
                fa != fb -> if (fa) -1 else 1
                !fa && a.second >= b.second * 2 && a.second > b.second -> -1
                !fa && b.second >= a.second * 2 && b.second > a.second -> 1
                a.third.first != b.third.first -> b.third.first.compareTo(a.third.first)
                else -> curatedFreq(b.first).compareTo(curatedFreq(a.first))
            }
        }.map { it.first }.toMutableList()
        val prev = learningContextKey()
        if (sorted.size > 1) {
            val urow = if (prev.isEmpty()) null else userPairs[prev]
            val byCtx = synchronized(ctxCodeLast) { ctxCodeLast["$prev\u0001$seq"] }
                ?.takeIf { it in sorted }
                ?: urow?.let { r -> sorted.filter { (r[it] ?: 0) > 0 }.maxByOrNull { r[it] ?: 0 } }
            if (byCtx != null && byCtx != sorted[0]) {
                sorted.remove(byCtx)
                sorted.add(0, byCtx)
            }
        }
        val front = sorted[0]
        val out = ArrayList<PyCandidate>(ranked.size + sorted.size)
        out.add(ranked.firstOrNull { it.text == front } ?: PyCandidate(front, seq.length))
        for (it in ranked) {
            if (it.text != front) out.add(it)
        }
        val marked = HashSet<String>(sorted)
        data.personalByDigits[seq]?.let { marked.addAll(it) }
        var atT = 1
        while (atT < out.size && out[atT].text in marked) atT++
        atT = minOf(atT + 1, out.size)
        var placed = 0
        for (w in sorted.drop(1)) {
            val i = out.indexOfFirst { it.text == w }
            if (i in 0 until 7) continue
            // 前两个紧跟已标记区，其余不早于第 7 位
            val slot = if (placed < 2) atT else maxOf(atT, 7)
            if (i < slot) {
                val c = if (i >= 0) out.removeAt(i) else PyCandidate(w, seq.length)
                out.add(minOf(slot, out.size), c)
                if (placed < 2) atT++
                placed++
            }
        }
        // 前 6 位中最多保留 3 个已标记词，其余下沉到第 7 位之后
        val zone = minOf(out.size, 6)
        var userCnt = 0
        val sink = ArrayList<PyCandidate>()
        val keep = ArrayList<PyCandidate>()
        for (i in 0 until zone) {
            val c = out[i]
            (if (c.text in marked && ++userCnt > 3) sink else keep).add(c)
        }
        if (sink.isEmpty()) {
            return if (out.size > limit) out.subList(0, limit) else out
        }
        val res = ArrayList<PyCandidate>(out.size)
        res.addAll(keep)
        res.addAll(out.subList(zone, out.size))
        sink.forEachIndexed { i, c -> res.add(minOf(i + 7, res.size), c) }
        return if (res.size > limit) res.subList(0, limit) else res
    }

    fun forgetLocalLearning() {
        synchronized(ctxCodeLast) { ctxCodeLast.clear() }
        userPairs = emptyMap()
        selectionFreq.clear()
        dictated = emptyMap()
        userBi = emptyMap()
        dictatedBi = emptyMap()
        cloudBi = emptyMap()
        cloudWordNext = emptyMap()
        kbPairs = emptyMap()
        synchronized(codeSel) { codeSel.clear() }
        synchronized(cache) { cache.clear() }
    }

    internal fun clearSelectionsForTest() {
        synchronized(ctxCodeLast) { ctxCodeLast.clear() }
        userPairs = emptyMap()
        selectionFreq.clear()
        dictated = emptyMap()
        userBi = emptyMap()
        dictatedBi = emptyMap()
        cloudBi = emptyMap()
        cloudWordNext = emptyMap()
        kbPairs = emptyMap()
        synchronized(codeSel) { codeSel.clear() }
        synchronized(cache) { cache.clear() }
    }

    internal fun typesFullyForTest(w: String, code: String): Boolean = typesFully(w, code)

    internal fun clearCacheForTest() {
        synchronized(cache) { cache.clear() }
    }

    internal fun clearDpForTest() {
        synchronized(dpCache) { dpCache.clear() }
        clearDpSlots()
    }

    internal fun t9SentenceDecodeForTest(seq: String, prev: String, factory: Boolean = false): List<Pair<String, Double>> =
        t9SentenceDecode(seq, prev, factory)?.states?.map { it.text to it.score } ?: emptyList()

    internal class CodeSel(
        var count: Int = 0,
        var time: Long = 0L,
        var seq: Long = 0L,
        var fresh: Boolean = false,
        var composed: Boolean = false
    )

    /** Sentence candidates with the per-candidate components used to build their prior. */
    private class SentPool(
        val texts: List<String>,
        val dp: DoubleArray,
        val pos: DoubleArray,
        val src: IntArray,
    ) {
        fun prior(
            w: Double,
            p: Double,
        ): DoubleArray = DoubleArray(texts.size) { dp[it] * w - pos[it] * p }
    }
    class ShadowRanking(val inputKey: String, val shown: List<String>, val modelOrder: List<String>) {
        fun shownRankOf(text: String): Int = shown.indexOf(text)

        fun modelRankOf(text: String): Int = modelOrder.indexOf(text)
    }

    data class T9Fix(val text: String, val freq: Int, val cost: Int, val top: Boolean)
}
