/*
 * Runs one dictation at a time, tagged by sessionId: start bumps it, and the capture callbacks and
 * launched coroutines carry the sid they began with and give up once sessionId has moved on, which
 * is how cancel or a new start silences older work. Audio goes from the capturer into onAudio,
 * which feeds either a LocalVoiceSession or the current RelayAsrClient, while sessionFrames keep
 * the sentence for replay after a dropped stream. The ending paths re-check the sid after each
 * suspension and close through endSession, whose teardown releases connection, capture, clip and
 * recovery file.
 */
package com.sellatro.app.voice

import android.content.Context
import com.sellatro.app.core.TextEditor
import com.sellatro.app.store.DialectOutputPref
import com.sellatro.app.store.DialectPref
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.LangVariantPref
import com.sellatro.app.store.PersonalRankTrainer
import com.sellatro.app.store.TranslatePref
import com.sellatro.app.store.UsageStats
import com.sellatro.app.voice.offline.OfflineAudio
import com.sellatro.app.voice.offline.OfflinePcmBuffer
import com.sellatro.app.voice.offline.OfflineVoiceRecognizer
import com.sellatro.app.voice.offline.OfflineVoiceStore
import java.io.File
import java.util.UUID
import java.util.concurrent.Future
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 语音管线编排：开录 → 采集 → 云端流式识别（或离线）→ 定稿 → 润色 → 经回调上屏 → 记录与用量。
 * 录音中断流时按退避重连并重放本句音频（救回）；救不回的整句音频交给离线识别或暂存后补识别。
 *
 * 会话状态只在主线程（[scope]）上改；采集回调在录音线程，只碰 [audioLock] 保护的缓冲。
 */
class VoiceController(ctx: Context) {
    internal val appCtx: Context = ctx.applicationContext
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val capturer = AudioCapturer(appCtx)
    /**
     * A getter, so each read goes back to OfflineVoiceRecognizer.get instead of holding one
     * instance.
     */
    internal val offlineRecognizer: OfflineVoiceRecognizer get() = OfflineVoiceRecognizer.get(appCtx)

    var hostBundle = ""
    var hostIsPassword = false
    private var hostSceneMode = "chat"

    var onState: (VState) -> Unit = {}
    var onLevel: (Float) -> Unit = {}
    var onMicReady: (Boolean) -> Unit = {}
    var onPreview: (String) -> Unit = {}
    var onStreamDelta: (String) -> Unit = {}
    var onCommit: (String) -> Unit = {}
    var onEditInstruction: (String) -> Unit = {}
    var onRescueState: (Boolean, String) -> Unit = { _, _ -> }
    var onRescueDegraded: () -> Unit = {}
    var onLateRecoveryStashed: () -> Unit = {}
    var onLateRecovery: (String) -> Unit = {}
    var onError: (String, String) -> Unit = { _, _ -> }

    /**
     * Bumped by start and cancel. It is volatile because onAudio reads it on the capture thread.
     */
    @Volatile internal var sessionId = 0
    /**
     * Incremented for each client built in connect, and when finishRecording drops a pending
     * reconnect; the new value is handed to NewAsrClient.
     */
    @Volatile internal var connectionId = 0
    internal var task = "dictate"
    /**
     * Assigning the current state again does not call onState, so listeners see each change once.
     */
    internal var state = VState.IDLE
        set(value) {
            if (field == value) return
            field = value
            onState(value)
        }
    internal var clipId = ""
    internal var clip: VoiceClipStore.Writer? = null
    internal var recoveryBuffer: PcmRecoveryBuffer? = null
    @Volatile internal var asr: RelayAsrClient? = null
    /**
     * While true, onAudio keeps live chunks out of the stream; they survive only in sessionFrames
     * until onRescueSucceeded replays them.
     */
    @Volatile internal var rescuePending = false
    internal var rescueDegraded = false
    internal var receivedFinal = false
    internal var finalText = ""
    @Volatile internal var sessionCancelled = false
    internal var replayThread: Thread? = null
    internal val audioLock = Any()
    /** 重放线程尚未发出的音频；重放期间的实时音频也排在这里，保持顺序。 */
    internal val backlog = ArrayDeque<ByteArray>()
    @Volatile internal var offlineSession: LocalVoiceSession? = null

    private var token = ""
    private var asrContext = AsrContext()
    private var rescueRetry = 0
    private var rescueJob: Job? = null
    /** The session whose failure is being finished, so a second failure report of it is ignored. */
    private var failedSid = 0
    // 以下三项由 audioLock 保护：本句全部音频（重放用，超出可重放长度即丢弃）、字节数、是否在重放。
    private val sessionFrames = ArrayList<ByteArray>()
    /**
     * Counts every chunk of the sentence, offline ones included; divided by 32,000 it gives
     * seconds, so 96,000 bytes records 3.0 s.
     */
    private var sessionBytes = 0L
    private var replaying = false

    /** 一次离线听写：按停顿切段，每段交给离线识别，结果按序拼接。 */
    class LocalVoiceSession(val sid: Int, private val recognizer: OfflineVoiceRecognizer) {
        private val buffer = OfflinePcmBuffer()
        private val rounds = ArrayList<Future<String>>()

        fun append(pcm: ByteArray) {
            // Any non-null result of append is submitted as a round at once, so recognition runs
            // while recording goes on, and rounds keep submission order.
            buffer.append(pcm)?.let { submit(it) }
        }

        fun finish() {
            // Whatever is left after the last handed-off segment becomes the final round, unless
            // it is empty.
            buffer.takeTail().takeIf { it.isNotEmpty() }?.let { submit(it) }
        }

        /**
         * Locked because append runs on the capture thread while snapshot is read from another
         * thread.
         */
        private fun submit(pcm: ByteArray) = synchronized(rounds) { rounds += recognizer.recognize(pcm) }

        fun snapshot(): List<Future<String>> = synchronized(rounds) { rounds.toList() }
    }

    fun currentState(): VState = state

    @JvmName("changeState")
    internal fun setState(value: VState) {
        state = value
    }

    fun setTask(value: String) {
        task = value
    }

    fun setHostSceneMode(mode: String) {
        hostSceneMode = mode
    }

    /** 开录。状态在麦克风出第一帧后才变 RECORDING；之前 cancel() 即放弃本次开录。 */
    fun start(token: String) {
        // Only from IDLE; a start while recording or thinking is ignored.
        if (state != VState.IDLE) return
        // Clears whatever the previous session left before the new sid is taken.
        teardown()
        val sid = ++sessionId
        this.token = token
        // 录音期间暂停候选排序训练。
        PersonalRankTrainer.setRecording(true)
        sessionCancelled = false
        receivedFinal = false
        finalText = ""
        rescuePending = false
        rescueDegraded = false
        rescueRetry = 0
        synchronized(audioLock) {
            sessionFrames.clear(); backlog.clear(); sessionBytes = 0L; replaying = false
        }
        clipId = UUID.randomUUID().toString()
        // A clip is written only when the experiment is on and the field is not a password;
        // otherwise clip stays null and onAudio skips writing.
        clip = if (Experiments.saveVoice(appCtx) && !hostIsPassword) VoiceClipStore.begin(appCtx, clipId) else null
        recoveryBuffer = PcmRecoveryBuffer(File(appCtx.cacheDir, "vf_recovery.pcm"))
        // The offline path needs no connection. The cloud path builds its context here once, and
        // rewriteContext later reuses the same before and after text.
        if (OfflineVoiceStore.get(appCtx).canUse(task)) {
            offlineRecognizer.preload()
            offlineSession = LocalVoiceSession(sid, offlineRecognizer)
        } else {
            offlineSession = null
            asrContext = asrContextOf()
            connect(sid)
            // Recovery of an earlier stashed sentence runs alongside, using this session's token.
            recoverPendingAudio(token)
        }
        val started = capturer.start(
            onChunk = { onAudio(sid, it) },
            onLevel = { level -> scope.launch { forwardLevel(sid, level) } },
            onReady = {
                scope.launch {
                    // A cancel or newer start between onReady and this coroutine leaves the state
                    // untouched.
                    if (sid != sessionId || sessionCancelled) return@launch
                    notifyMicReady(sid)
                    setState(VState.RECORDING)
                }
            },
            onError = { code ->
                scope.launch {
                    // 还没开始录就失败：先收掉识别连接与缓存，再报错。
                    if (sid == sessionId && state == VState.IDLE) teardown()
                    abortOnMicFailure(this, sid, code)
                }
            },
        )
        // The state is still IDLE here, so a capture that never starts only loses its connection
        // and buffers.
        if (!started) teardown()
    }

    /** 松手：停麦克风并在主线程收尾（离线段落 / 等重放发完 / 发 finish）。 */
    fun finishRecording() {
        if (state != VState.RECORDING) return
        val sid = sessionId
        // THINKING is set first, so a second release returns at the top.
        setState(VState.THINKING)
        // A release ends a pending rescue: the retry is cancelled and the reconnect in flight dropped
        // (a new connectionId makes its queued callbacks stale), so only FinishRecording decides.
        if (rescuePending) { rescueJob?.cancel(); asr?.close(); asr = null; connectionId++ }
        val stopMic = capturer.requestStop()
        scope.launch { finishRecording(sid, stopMic) }
    }

    fun cancel() {
        // The flag and the bump make polishAndCommit return without committing once its refine
        // comes back.
        sessionCancelled = true
        sessionId++
        clip?.abort()
        clip = null
        teardown()
        setState(VState.IDLE)
    }

    /** 键盘收起。[keepResult] 为 true（只收起视图、输入连接仍在）时正在录的一句照常收尾上屏。 */
    fun stop(keepResult: Boolean = false) {
        when {
            keepResult && state == VState.RECORDING -> finishRecording()
            // 润色中：结果照常上屏。
            keepResult && state == VState.THINKING -> Unit
            else -> cancel()
        }
    }

    fun release() {
        cancel()
        // Coroutines launched on the cancelled scope afterwards do not run.
        scope.cancel()
    }

    private fun connect(sid: Int) {
        val client = RelayAsrClient(
            NewAsrClient(sid, this, ++connectionId, token),
            token,
            opusEnabled = Experiments.opusUplink(appCtx),
        )
        asr = client
        client.connect(asrContext)
    }

    private fun asrContextOf(): AsrContext {
        // Surrounding text, up to 1200 characters on each side, is sent only with the experiment
        // on and never for a password field.
        val context = Experiments.backgroundContext(appCtx) && !hostIsPassword
        return AsrContext(
            task = task,
            bundleName = hostBundle,
            contextBefore = if (context) TextEditor.textBeforeCursor(1200) else "",
            contextAfter = if (context) TextEditor.textAfterCursor(1200) else "",
            hotwords = DictionaryStore.load(appCtx).words.map { it.word },
            recentTexts = RecentCommitContext.recent(hostBundle),
            sceneMode = hostSceneMode,
            langHints = DialectPref.asrLanguageHints(DialectPref.get(appCtx)),
        )
    }

    private fun rewriteContext(): RewriteContext = RewriteContext(
        bundleName = hostBundle,
        contextBefore = asrContext.contextBefore,
        contextAfter = asrContext.contextAfter,
        dictionaryHints = asrContext.hotwords,
        correctionRules = DictionaryStore.load(appCtx).rules.map { it.from to it.to },
        targetLang = if (task == "translate") TranslatePref.target(appCtx) else "",
        polishFormat = LangVariantPref.format(appCtx),
        zhVariant = LangVariantPref.zh(appCtx),
        enVariant = LangVariantPref.en(appCtx),
        dialect = DialectPref.get(appCtx),
        dialectOutput = DialectOutputPref.get(appCtx),
    )

    /** 录音线程：写音频文件、断点缓存、重放缓冲，再交给识别（重放或救回期间只排队）。 */
    private fun onAudio(sid: Int, chunk: ByteArray) {
        // Chunks of an older session are dropped before anything is written.
        if (sid != sessionId) return
        clip?.write(chunk)
        recoveryBuffer?.append(chunk)
        // Counted before the branch, so offline sessions get a duration too.
        synchronized(audioLock) { sessionBytes += chunk.size }
        offlineSession?.takeIf { it.sid == sid }?.let {
            it.append(chunk)
            return
        }
        val client = synchronized(audioLock) {
            // When canReplay refuses the running total, the saved frames are cleared instead of
            // appended.
            if (RescueLogic.canReplay(sessionBytes.toInt())) sessionFrames += chunk else sessionFrames.clear()
            // During replay the live chunk queues behind the replayed frames; during a pending
            // rescue no client is returned, so it stays only in sessionFrames.
            if (replaying) backlog.addLast(chunk)
            if (replaying || rescuePending) null else asr
        }
        // sendAudio runs after the lock is released.
        client?.sendAudio(chunk)
    }

    /** 录音中识别流断开：退避后重连；本句过长无法重放时只等收尾后补识别。 */
    internal fun scheduleRescue(code: String, msg: String) {
        val sid = sessionId
        stopReplay()
        asr?.close()
        asr = null
        // Only the first drop of a rescue resets the retry count and notifies the UI; later drops
        // keep counting.
        if (!rescuePending) {
            rescuePending = true
            rescueRetry = 0
            onRescueState(true, FailureNotice.rescueNote(code, msg))
        }
        val replayable = synchronized(audioLock) { RescueLogic.canReplay(sessionBytes.toInt()) }
        // Running out of delays reports degradation but, while the sentence is replayable, another
        // try is still scheduled below.
        if (!replayable || rescueRetry >= RescueLogic.DELAYS_MS.size) rescueDegradedIfCurrent(sid)
        if (!replayable) return
        val wait = RescueLogic.delayFor(rescueRetry++)
        // Cancelling the earlier job leaves one pending try at a time.
        rescueJob?.cancel()
        rescueJob = scope.launch {
            delay(wait)
            // Rechecked after the wait, since a release, cancel or new session may have come in
            // between.
            if (sid == sessionId && rescuePending && state == VState.RECORDING) runScheduledRescue()
        }
    }

    internal fun attemptRescue() {
        connect(sessionId)
    }

    /** 新连接已 started：把本句音频从头按 1.25 倍速重放，之后接上实时音频。 */
    internal fun onRescueSucceeded() {
        // If asr was cleared since the connect, nothing is replayed.
        val client = asr ?: return
        rescuePending = false
        rescueRetry = 0
        synchronized(audioLock) {
            backlog.clear()
            // The backlog is refilled from the saved frames, so replay starts from the sentence's
            // first chunk; live chunks arriving meanwhile append behind them in onAudio.
            backlog.addAll(sessionFrames)
            replaying = true
        }
        replayThread = thread(name = "voiceflow-replay") {
            // The loop stops once asr no longer refers to this client, so a replaced connection
            // gets no more replayed audio.
            while (client === asr) {
                val chunk = synchronized(audioLock) {
                    // An empty backlog clears replaying inside the same lock, so onAudio's next
                    // chunk goes straight to the client instead of a queue nobody reads.
                    backlog.removeFirstOrNull() ?: run { replaying = false; null }
                } ?: break
                client.sendAudio(chunk)
                Thread.sleep(RescueLogic.replaySleepMs(chunk.size))
            }
        }
        onRescueState(false, "")
    }

    private fun stopReplay() {
        synchronized(audioLock) {
            replaying = false
            backlog.clear()
        }
        // The thread is not interrupted; it ends through the cleared backlog or the asr check.
        replayThread = null
    }

    internal fun applyPartialRewrite(sid: Int, delta: String) {
        StreamDeltaForwarder(sid, this, delta)()
    }

    /** 定稿 → 本地清理 → 润色（失败回退清理后的原文）→ 上屏 → 用量与记录。改写指令任务只交出指令。 */
    internal suspend fun polishAndCommit(text: String, token: String, sid: Int) {
        if (sid != sessionId) return
        // Example: 160,000 bytes gives 5.0 seconds.
        val seconds = synchronized(audioLock) { sessionBytes } / 32_000.0
        val stripped = if (Experiments.stripModalParticles(appCtx)) ModalParticles.strip(text) else text
        val cleaned = GlyphPronoun.clean(stripped).text.trim()
        // Nothing is committed or recorded, not even usage.
        if (cleaned.isEmpty()) {
            endSession()
            return
        }
        // An edit task hands over only the instruction; it is neither polished nor recorded.
        if (task == "edit") {
            onEditInstruction(cleaned)
            endSession()
            return
        }
        // A Ref, so the provider name that refine reports through onProvider reaches
        // DictationRecorder.
        val provider = Ref.ObjectRef<String>().apply { element = "" }
        val hostCtx = rewriteContext()
        val output = withContext(Dispatchers.IO) { polishedOutput(token, cleaned, hostCtx, sid, provider) }
        // Rechecked after refining; a cancelled or replaced session commits nothing.
        if (sid != sessionId || sessionCancelled) return
        onCommit(output)
        RecentCommitContext.push(hostBundle, output)
        DictionaryStore.noteCommitted(appCtx, output)
        // output is passed both as finalText, whose length UsageStats counts, and as output.
        withContext(Dispatchers.IO) { DictationRecorder(this@VoiceController, seconds, output, cleaned, output, provider)() }
        // A newer session started meanwhile is not torn down.
        if (sid == sessionId) endSession()
    }

    /** 离线一句收尾：等各段识别完，拼接上屏，只记本地。 */
    internal suspend fun finishLocalSession(round: LocalVoiceSession) {
        round.finish()
        // A failed join yields an empty string, which commitLocal reports as OFFLINE_EMPTY.
        val text = runCatching { withContext(Dispatchers.IO) { joinLocalRoundText(round) } }.getOrDefault("")
        if (round.sid != sessionId) return
        commitLocal(round.sid, text, "OFFLINE_EMPTY", "没有识别到内容")
    }

    /**
     * 本句识别失败：模型就绪且失败码允许时用离线识别整句音频；否则把整句音频暂存，等下次开录后补识别。
     */
    internal suspend fun finishFailedSession(sid: Int, code: String, msg: String) {
        // A second failure report of the same session is ignored.
        if (sid != sessionId || sid == failedSid) return
        failedSid = sid
        rescueJob?.cancel()
        rescuePending = false
        stopReplay()
        asr?.close()
        asr = null
        setState(VState.THINKING)
        stopMicOnFailure(capturer.requestStop())
        // Rechecked after the mic stop, which suspends.
        if (sid != sessionId) return
        clip?.finish()
        clip = null
        // Taking the buffer out of the field keeps teardown from deleting the file, which the
        // offline pass or the stash still reads.
        val buffer = recoveryBuffer
        recoveryBuffer = null
        // Copied under the lock so the capture thread cannot change them mid-read.
        val (frames, audioBytes) = synchronized(audioLock) { sessionFrames.toList() to sessionBytes }
        // Offline fallback only for dictation, with a failure code that allows it and a ready
        // model.
        if (task == "dictate" && OfflineAudio.fallbackAllowed(code, msg) && OfflineVoiceStore.get(appCtx).isReady) {
            // The recovery file is preferred; the saved frames are joined only when it cannot be
            // read, and are empty when canReplay cleared them.
            val pcm = readFailedSessionPcm(buffer) ?: frames.fold(ByteArray(0)) { acc, f -> acc + f }
            val text = runCatching { withContext(Dispatchers.IO) { recognizeFailedSessionPcm(pcm) } }.getOrNull().orEmpty()
            if (sid != sessionId) return
            if (text.isNotBlank()) {
                // The file is deleted only after offline text is found; otherwise it goes to the
                // stash.
                buffer?.delete()
                commitLocal(sid, text, code, msg)
                return
            }
        }
        val stashed = withContext(Dispatchers.IO) { stashForLateRecovery(sid, buffer, audioBytes, clipId, frames) }
        if (sid != sessionId) return
        // A stashed sentence shows the late-recovery notice instead of the error.
        if (stashed) onLateRecoveryStashed() else onError(code, msg)
        endSession()
    }

    private suspend fun commitLocal(sid: Int, text: String, code: String, msg: String) {
        // Rules are applied to the trimmed text; an empty result ends the session with the
        // caller's code.
        val output = DictionaryStore.applyRules(appCtx, text.trim())
        if (output.isEmpty()) {
            onError(code, msg)
            endSession()
            return
        }
        val seconds = synchronized(audioLock) { sessionBytes } / 32_000.0
        onCommit(output)
        RecentCommitContext.push(hostBundle, output)
        withContext(Dispatchers.IO) {
            UsageStats.record(appCtx, seconds, output.length)
            // The record's id is clipId, and nothing is recorded for a password field, though
            // usage still is.
            if (!hostIsPassword) commitLocalText(sid, DictationRecord(clipId, task, System.currentTimeMillis(), output, output, seconds, output.length))
        }
        if (sid == sessionId) endSession()
    }

    /** 上次救不回的一句：开录时若有未过期暂存，用单发识别补上并交给界面。 */
    private fun recoverPendingAudio(token: String) {
        scope.launch(Dispatchers.IO) {
            // Nothing pending means no request.
            val pcm = loadPendingRescuePcm() ?: return@launch
            val result = recognizeRescueAudio(token, pcm)
            // The stash is cleared on success and on too_short or too_large; other errors leave it
            // for the next start.
            if (result.error.isEmpty() || result.error == "too_short" || result.error == "too_large") clearPendingRescue()
            // Only a non-blank success reaches the UI, switched onto the main thread.
            if (result.error.isEmpty() && result.text.isNotBlank()) withContext(Dispatchers.Main) { onLateRecovery(result.text) }
        }
    }

    private fun endSession() {
        // Resources go first, then IDLE, so onState listeners see idle after the release.
        teardown()
        setState(VState.IDLE)
    }

    private fun teardown() {
        rescueJob?.cancel()
        rescuePending = false
        stopReplay()
        asr?.close()
        asr = null
        offlineSession = null
        capturer.requestStop()
        clip?.finish()
        clip = null
        // The recovery file is deleted unless finishFailedSession took it out of the field first.
        recoveryBuffer?.delete()
        recoveryBuffer = null
        synchronized(audioLock) { sessionFrames.clear() }
        // Ends the pause on rank training that start set.
        PersonalRankTrainer.setRecording(false)
    }
}
