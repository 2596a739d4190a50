package com.sellatro.app.ime.panel

import android.content.Context
import android.util.Log
import com.sellatro.app.store.DictUpdater
import com.sellatro.app.store.HotWordUpdater
import java.io.FileInputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

object PinyinEngine {

    var data = PinyinData()

    @Volatile private var coreLoaded = false
    @Volatile private var fullLoaded = false
    @Volatile private var ngram: T9NgramModel? = null
    /** 住宅词模块。 */
    @Volatile private var residential: ResidentialLayer? = null

    @Volatile private var t9Gbdt: T9RankModel? = null

    /** LM 特征版的九宫格重排器。 */
    @Volatile private var t9GbdtLm: T9RankModel? = null
    /**
     * 读音份额表（pinyin_reading_share.json）：多音字的"字→这条读音占比"。
     */
    @Volatile private var readingShare: Map<String, Map<String, Double>> = emptyMap()

    /**
     * 个人词快照：完整词库装完后重新灌入。
     */
    @Volatile private var personalWordsLast: List<String> = emptyList()
    @Volatile private var personalStrongLast: Map<String, Int> = emptyMap()
    @Volatile private var brandWords: Set<String> = emptySet()
    @Volatile private var commonBrandWords: Set<String> = emptySet()

    /**
     * 补装完整词库。核心表未装好或完整版已装过时不做事。
     */
    @Synchronized
    fun loadFull(src: AssetSource) {
        if (fullLoaded) return
        // Returns without setting fullLoaded, so a call made after the core tables are in will run
        // the full load.
        if (!coreLoaded) return  // 核心表没装好之前不补装
        val t0 = System.currentTimeMillis()
        // Any throw in this block skips fullLoaded = true below, so a later call runs the whole
        // load again.
        runCatching {
            data.loadCharsFull(src)
            data.loadCtxWords(src)
            data.loadDomain(src)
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
            // Only words of at most 3 characters are kept, so commonBrandWords is always a subset
            // of brandWords.
            val brands = data.loadDomainPack(src, "pinyin_auto_delta.json") { !isCommonBrand(it) }
                .map { it.first }.filter { it.length <= 3 }
            commonBrandWords = brands.filter(isCommonBrand).toHashSet()
            brandWords = brands.toHashSet()
            data.loadMixed(src)
            data.loadT9(src)
            // Runs after loadT9 and before the n-gram and LM loads, so the rekey sees the T9
            // tables.
            rekeyHotByT9()
            data.loadLm(src)
            data.loadWordBi(src)?.let {
                Log.w("PinyinEngine", "pinyin_word_bi.bin 读不了，本次不用词级二元", it)
            }
            // Wrapped on its own so a bad completion table is only logged and does not abort the
            // rest of the load.
            runCatching { data.loadCompletion(src) }.exceptionOrNull()?.let {
                Log.w("PinyinEngine", "句子补全表读不了", it)
            }
            // 九宫格 GBDT 重排器——装不上就不重排
            t9Gbdt = runCatching {
                src.open("t9_rank_gbdt.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrNull()?.let { T9RankModel.parse(it) }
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
                ngram = runCatching {
                    val bytes = src.open("t9_ngram.bin").use { it.readBytes() }
                    // put leaves the position at the end; flip sets the limit to bytes.size and
                    // the position to 0 so parsing starts at the first byte.
                    val buf = ByteBuffer.allocateDirect(bytes.size).put(bytes)
                    (buf as Buffer).flip()
                    buf
                }.getOrNull()?.let { T9NgramModel.parse(it) }
            }
            Log.i("PinyinEngine", "T9Ngram ${if (ngram != null) "loaded" else "没装上"}")
            // 读音份额表：读不了或解析失败就用空表
            readingShare = runCatching {
                parseReadingShare(src.open("pinyin_reading_share.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
            }.getOrElse { emptyMap() }

            attachTestLm()
            // 住宅词库——缺件就不装，不阻断主流程
            residential = runCatching {
                src.open("pinyin_residential_t9.bin").use { it.readBytes() }
            }.getOrNull()?.let { ResidentialLayer.parse(it) }
            loadResidentialExtra(src)
            Log.i("PinyinEngine", "residential ${residential?.count ?: "没装上"}")
            fullLoaded = true
            // Set before clearing, so results cached while only the core tables were loaded are
            // dropped.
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
        // openFd only works on assets stored uncompressed; on failure ngram stays null and
        // loadFull(src) reads the file into a direct buffer instead.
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
        // The hot-word delta is applied after the full load has returned.
        HotWordUpdater.installedDelta(ctx)?.let { applyHotDelta(it) }
    }

}
