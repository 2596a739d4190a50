/*
 * Runs the personal candidate-ranking model for the pinyin keyboard. A single background thread
 * loads personal words into PinyinEngine, layers personal per-layout weights over the public model
 * and builds usage evidence. Preference samples from each commit are buffered in a TrainingQueue
 * guarded by queueLock. When the queue releases a batch, train applies pairwise SGD one sample at
 * a time under trainLock and LocalLearningPref.lock, saves the result and then swaps the engine's
 * model. Shadow observations compare the shown and model ranks of the chosen word and add them to
 * stored stats.
 */
package com.sellatro.app.store

import android.content.Context
import android.util.Log
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.learn.LearningSource
import com.sellatro.app.learn.RankContract
import com.sellatro.app.learn.RankEvidence
import com.sellatro.app.learn.TrainingQueue
import java.util.concurrent.Executors

/**
 * 个人排序模型的编排：缓存样本、决定训练时机、在后台建语音索引；参数更新交给
 * [RankContract.applyPairwiseSgd]，写入交给 [RankModelStore]。
 */
object PersonalRankTrainer {
    private const val TAG = "PersonalRankTrainer"
    /**
     * Upper bound passed to PinyinEngine.preferenceSamples for each commit.
     */
    private const val MAX_SAMPLES_PER_COMMIT = 3
    /**
     * Only dictation records from this many days feed the evidence.
     */
    private const val VOICE_EVIDENCE_DAYS = 30

    /** 录音期间暂停建语音索引。 */
    @Volatile
    private var indexPaused = false

    /** 后台装载、建索引与排空样本共用的单线程。 */
    private val loader = Executors.newSingleThreadExecutor { r ->
        Thread(r, "rank-model-install").apply { isDaemon = true }
    }

    /** 样本队列状态；只在 queueLock 内读写。 */
    private val queueLock = Any()
    /**
     * The queue is replaced by the value each operation returns. Seeding it with the current time
     * gives its timing rules a starting point.
     */
    private var queue = TrainingQueue.startingAt<PinyinEngine.PreferenceSample>(
        System.currentTimeMillis(),
    )

    /** 同一刻至多一条批次在算：把“读模型 → 算完 → 写回”整段串行化。 */
    private val trainLock = Any()

    /** 输入法启动后在后台把个人词与排序模型读进内存。 */
    fun install(ctx: Context) {
        // The loader is single-threaded, so install, index builds and flushAsync run in the order
        // they were submitted.
        loader.execute { installNow(ctx) }
    }

    /** 个人词先进拼音候选，不等排序模型。 */
    internal fun installPersonalWords(ctx: Context) {
        // installNow calls this while it already holds the same lock. JVM monitors are reentrant,
        // so the nested acquire on one thread does not deadlock.
        synchronized(LocalLearningPref.lock) {
            runCatching {
                val dict = DictionaryStore.load(ctx)
                val phrases = QuickPhraseStore.load(ctx).map { it.text.trim() }
                val voiceVocabulary =
                    if (LocalLearningPref.enabled(ctx)) com.sellatro.app.store.VoiceTermStore.words(ctx) else emptyList()
                // Blank entries are dropped, and distinct keeps the first occurrence of each word.
                val words = (dict.words.map { it.word } + dict.contacts + phrases + voiceVocabulary)
                    .filter { it.isNotBlank() }.distinct()
                // 词典词权重随词频线性上升，联系人给固定权重。
                val strong = HashMap<String, Int>()
                // The frequency is clamped to 0..100, so weights range from 2,600,000 to
                // 16,600,000. For example, freq 50 gives 2,600,000 + 50×140,000 = 9,600,000. The
                // contact weight of 4,200,000 falls between freq 11 (4,140,000) and freq 12
                // (4,280,000). A contact with the same text overwrites the dictionary weight.
                for (e in dict.words) strong[e.word] = 2_600_000 + e.freq.coerceIn(0, 100) * 140_000
                for (c in dict.contacts) strong[c] = 4_200_000
                PinyinEngine.setPersonalWords(words, strong)
            }.onFailure { Log.w(TAG, "装载个人词失败，本次拼音召回不含词典词与常用语", it) }
        }
    }

    /** 后台线程任务：装个人词，再按开关装载或卸下排序模型与证据。 */
    internal fun installNow(ctx: Context) {
        synchronized(LocalLearningPref.lock) {
            installPersonalWords(ctx)
            // Personal words stay installed even when ranking is off. Only the model and evidence
            // are cleared.
            if (!(LocalLearningPref.enabled(ctx) && RankModelStore.isRankLearning(ctx))) {
                PinyinEngine.setRankModel(null)
                PinyinEngine.setRankEvidence(RankEvidence.EMPTY)
                return
            }
            // A failed promotion is only logged. The effective version is then read as it stands.
            runCatching { ModelVersions.promoteAtBoundary(ctx) }.onFailure {
                Log.w(TAG, "公共模型切换失败，继续用当前版", it)
            }
            // On failure this returns before the shadow mode and evidence are touched.
            val parameters = runCatching { combined(ctx) }.getOrElse {
                Log.w(TAG, "装载排序参数失败，本次不启用模型", it)
                PinyinEngine.setRankModel(null)
                return
            }
            PinyinEngine.setRankModel(parameters)
            PinyinEngine.setShadowMode(RankModelStore.isShadowEffective(ctx))
            // 会话真值独立失败：模型已生效，这几维留空只是功能降级，不能拖累模型本身。
            runCatching { buildEvidence(ctx) }
                .onSuccess(PinyinEngine::setRankEvidence)
                .onFailure { Log.w(TAG, "装载个人使用证据失败，这几维本次留空", it) }
        }
    }

    /** 公共模型做底，叠上个人两种键盘布局的权重。 */
    internal fun combined(ctx: Context): RankContract.Parameters {
        val personal = RankModelStore.load(ctx)
        val global = ModelVersions.effective(ctx).parameters
        // The public parameters are the base, with the T9 and then FULL personal weights layered
        // on.
        return global
            .withPersonal(RankContract.Layout.T9, personal.personal(RankContract.Layout.T9))
            .withPersonal(RankContract.Layout.FULL, personal.personal(RankContract.Layout.FULL))
    }

    /** 由本机学习记录、负反馈、词典、常用语、近期听写与粘贴文本汇总排序证据；异常冒泡到调用方。 */
    internal fun buildEvidence(ctx: Context): RankEvidence {
        val learned = com.sellatro.app.store.KeyboardLearningStore.rows(ctx)
        // associate keeps the last row when a word repeats.
        val recency = learned.associate { it.word to it.last }
        val frequency = learned.associate { it.word to it.freq }
        val negative = NegativeFeedbackStore.load(ctx)
        val dictionary = DictionaryStore.load(ctx).words.map { it.word }
        val phrases = QuickPhraseStore.load(ctx).map { it.text }
        // 翻译任务的听写不算日常输入，不进排序证据。
        val dictation = DictationRecordStore.withinDays(ctx, VOICE_EVIDENCE_DAYS)
            .asSequence()
            .filter { it.task != "translate" }
            .map { it.recognizedText }
            .filter { it.isNotBlank() }
            .toList()
        // The enabled source set and the known-word check are passed through to the evidence
        // builder.
        return RankEvidence.build(
            recency, frequency, negative,
            dictionary, phrases, dictation, PastedTextStore.load(ctx),
            RankModelStore.enabledSources(ctx), PinyinEngine::isKnownWord,
        )
    }

    /** 取这次上屏对应的偏好样本，至多 [MAX_SAMPLES_PER_COMMIT] 条；学习关闭时为空。 */
    fun sample(
        ctx: Context,
        selected: String,
        buffer: String,
        t9: Boolean,
    ): List<PinyinEngine.PreferenceSample> {
        // This is the same gate that train uses, so no samples are produced while ranking is off.
        if (!(LocalLearningPref.enabled(ctx) && RankModelStore.isRankLearning(ctx))) return emptyList()
        return PinyinEngine.preferenceSamples(selected, buffer, t9, MAX_SAMPLES_PER_COMMIT)
    }

    /** 影子评估的一次观察：所选词的展示名次、模型名次，以及是否命中上下文证据。 */
    data class ShadowObservation(
        val shown: Int,
        val model: Int,
        val contextHit: Boolean,
    )

    /**
     * Returns null when learning is off, when the buffer has no shadow ranking, or when the
     * selected word is missing from either ranking.
     */
    fun shadowObservation(
        ctx: Context,
        selected: String,
        buffer: String,
        t9: Boolean,
    ): ShadowObservation? {
        if (!(LocalLearningPref.enabled(ctx) && RankModelStore.isRankLearning(ctx))) return null
        val shadow = PinyinEngine.shadowRanking(buffer, t9) ?: return null
        val shown = shadow.shownRankOf(selected)
        val model = shadow.modelRankOf(selected)
        /**
         * A negative rank means the word was not found in that ranking.
         */
        return if (shown >= 0 && model >= 0) ShadowObservation(
            shown = shown,
            model = model,
            contextHit = PinyinEngine.hasContextEvidence(selected),
        ) else null
    }

    /**
     * Only the master switch is checked here. On a failure the stats are logged and left
     * unchanged.
     */
    fun recordShadow(ctx: Context, observation: ShadowObservation?) {
        if (!LocalLearningPref.enabled(ctx)) return
        observation ?: return
        runCatching {
            val next = RankModelStore.shadowStats(ctx)
                .record(observation.shown, observation.model, observation.contextHit)
            RankModelStore.saveShadowStats(ctx, next)
        }.onFailure { Log.w(TAG, "影子统计写入失败", it) }
    }

    /** 录音期间暂停样本队列和语音索引构建。 */
    fun setRecording(recording: Boolean) {
        // The queue pause changes under queueLock. indexPaused is volatile so the loader thread
        // sees the new value.
        synchronized(queueLock) { queue = queue.withPaused(recording) }
        indexPaused = recording
    }

    /** 在后台重建本机语音索引并刷新个人词；录音中或学习关闭时跳过。 */
    fun buildVoiceIndex(ctx: Context) {
        // Both conditions are read when the task runs, not when it is submitted.
        loader.execute {
            if (!indexPaused && LocalLearningPref.enabled(ctx)) {
                VoiceIndexBuilder.build(ctx)
                installPersonalWords(ctx)
            }
        }
    }

    /**
     * 样本入队，由队列决定是否放行；放行时排空整队，按成对 SGD 更新个人排序参数，
     * 落盘后装入拼音引擎。
     */
    fun train(ctx: Context, samples: List<PinyinEngine.PreferenceSample>, force: Boolean = false) {
        // 总开关或排序学习关闭时不收样本。
        if (!(LocalLearningPref.enabled(ctx) && RankModelStore.isRankLearning(ctx))) return
        // One timestamp serves both the release decision and the drain, so they agree.
        val now = System.currentTimeMillis()
        val batch = synchronized(queueLock) {
            queue = queue.offerAll(samples)
            // synchronized is inline, so this return leaves train and releases queueLock.
            if (!queue.shouldTrain(now, force)) return
            val (drained, rest) = queue.drain(now)
            queue = rest
            drained
        }
        // A forced flush of an empty queue drains nothing and stops here.
        if (batch.isEmpty()) return
        // 取参和写回同在训练锁内，避免并发批次互相覆盖。
        synchronized(trainLock) {
            synchronized(LocalLearningPref.lock) {
                // Checked again because the switch may have turned off after the first gate.
                if (!LocalLearningPref.enabled(ctx)) return@synchronized
                runCatching {
                    // 优先取引擎里已生效的模型，没有则读磁盘。
                    var parameters = PinyinEngine.currentRankModel() ?: RankModelStore.load(ctx)
                    // Samples are applied in order, and each step starts from the previous step's
                    // result.
                    batch.forEach { s ->
                        parameters = RankContract.applyPairwiseSgd(
                            parameters, s.layout, s.positive, s.negative, 0.05, 0.01, 0.5, 0.5,
                        )
                    }
                    // 落盘后再让引擎换用新参数。
                    RankModelStore.save(ctx, parameters, RankModelStore.trainedSteps(ctx) + batch.size)
                    // The engine switches only after the save succeeds. Any exception leaves both
                    // the disk and the engine as they were.
                    PinyinEngine.setRankModel(parameters)
                }.onFailure { Log.w(TAG, "个人排序训练失败，参数保持原样", it) }
            }
        }
    }

    /** 强制把队列里的样本训练掉。 */
    fun flush(ctx: Context) = train(ctx, emptyList(), force = true)

    /** 收键盘时在后台排空样本。 */
    fun flushAsync(ctx: Context) {
        // Runs on the loader, so it is ordered after any pending install or index build.
        loader.execute { runCatching { flush(ctx) }.onFailure { Log.w(TAG, "收键盘时消化样本失败", it) } }
    }

    /** 停用一个学习来源并复位个人模型。 */
    fun forgetSource(ctx: Context, source: LearningSource) {
        // The source is removed by set difference. The reset runs even if the source was not
        // enabled.
        RankModelStore.setEnabledSources(ctx, RankModelStore.enabledSources(ctx) - source)
        reset(ctx)
    }

    /**
     * Adding a source also wipes the trained model.
     */
    fun enableSource(ctx: Context, source: LearningSource) {
        RankModelStore.setEnabledSources(ctx, RankModelStore.enabledSources(ctx) + source)
        reset(ctx)
    }

    /** 复位个人排序：清模型、负反馈与队列，再按开关重装空模型与证据。 */
    fun reset(ctx: Context) {
        synchronized(LocalLearningPref.lock) {
            RankModelStore.clear(ctx)
            NegativeFeedbackStore.clear(ctx)
            synchronized(queueLock) { queue = queue.cleared() }
            // With ranking on, the engine gets zero parameters, a model with no training. With
            // ranking off, it gets no model.
            PinyinEngine.setRankModel(
                if (LocalLearningPref.enabled(ctx) && RankModelStore.isRankLearning(ctx)) RankContract.Parameters.zero() else null,
            )
            PinyinEngine.setRankEvidence(RankEvidence.EMPTY)
            if (LocalLearningPref.enabled(ctx) && RankModelStore.isRankLearning(ctx)) {
                // A failed evidence build is ignored, and the EMPTY evidence set above stays in
                // place.
                runCatching { buildEvidence(ctx) }.onSuccess(PinyinEngine::setRankEvidence)
            }
        }
    }
}
