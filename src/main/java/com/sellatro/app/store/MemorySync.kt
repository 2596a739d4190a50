/*
 * Keeps the user's typing memory, quick phrases, custom dictionary and two settings in step with a
 * per-account server profile. Pulls run on one daemon worker thread. pullOnce gates them per
 * account and by a retry gap. pull then fetches the profile, merges each section into its local
 * store, posts merged data to PinyinEngine on the main thread, and pushes right away if anything
 * local is still unsent. Pushes come from keyboard hide, from debounced phrase or dictionary
 * edits, or from pull; they clear dirty flags first, restore them if the request throws, then
 * reconcile local stores with the server's reply. Deleted phrases, words and rule sources wait in
 * SharedPreferences JSON lists until a successful push carries them, and the account binding wipes
 * the sync baseline whenever the user id changes.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.sellatro.app.ime.panel.PinyinEngine
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 记忆跨设备同步 —— 把本地的学习记录（上屏次数 / 两两搭配 / 数字键定义 / 词链）、快捷短语、
 * 自定义词库和部分设置项同步到云端，换设备或重装后拉回来。
 *
 *   - 拉：[pullOnce] / [refresh] / [forcePull]，同账号按 PULL_RETRY_GAP_MS 防抖。
 *   - 推：键盘收起时有改动就推；短语 / 词库变化后防抖 PUSH_DEBOUNCE_MS 排队推送。
 */
object MemorySync {
    private const val TAG = "MemorySync"

    /**
     * Every value here is stored in its own SharedPreferences file: the account binding, the sync
     * baseline, the last push times, and the three pending-removal lists, each saved as a JSON
     * array string.
     */
    private const val PREFS = "voiceflow_memory_sync"
    private const val K_PENDING_REMOVED = "phrasesRemovedPending"
    private const val K_DICT_REMOVED_PENDING = "dictRemovedPending"
    private const val K_RULES_REMOVED_PENDING = "rulesRemovedPending"

    /** 同步状态所属的账号；账号切换时清空基准与待推删除表 */
    private const val K_ACCOUNT = "accountUserId"
    /**
     * Written only after a successful push, from the server's updatedAt. pull reads it to tell a
     * first sync (empty) from later ones, and buildPushBody sends it as basedOn.
     */
    private const val K_SYNCED_AT = "syncedAt"
    private const val K_LAST_PUSH = "lastPushAt"
    /**
     * Time of the last push that carried wordNext; withWordNext in push compares against it.
     */
    private const val K_LAST_BI_PUSH = "lastBiPushAt"

    /** 推送防抖间隔 */
    private const val PUSH_DEBOUNCE_MS = 2_000L

    /** [refresh]：距上次拉取尝试超过这个间隔才作废判重、重新拉 */
    private const val PULL_REFRESH_GAP_MS = 5 * 60_000L

    /** 同账号两次拉取尝试的最小间隔 */
    private const val PULL_RETRY_GAP_MS = 5 * 60_000L

    /** 词链（wordNext）只有脏标记时的最小推送间隔 */
    private const val BI_PUSH_MIN_GAP_MS = 6 * 60 * 60_000L

    /**
     * Caps used by buildPushBody: *_WORD_MAX and *_TEXT_MAX filter rows by length, *_LIST_MAX and
     * *_REMOVED_MAX limit how many rows take keeps, and the count, frequency and time maxima clamp
     * values through coerceIn.
     */
    private const val TIME_MAX = 10_000_000_000_000L
    private const val LEARNED_WORD_MAX = 32
    private const val LEARNED_LIST_MAX = 1200
    private const val LEARNED_FREQ_MAX = 100_000
    private const val CODE_MAX = 24
    private const val CODE_COUNT_MAX = 1000
    private const val PAIR_WORD_MAX = 8
    private const val PAIRS_LIST_MAX = 800
    private const val PAIR_COUNT_MAX = 1000
    private const val CODE_MRU_LIST_MAX = 8000
    private const val CODE_MRU_COUNT_MAX = 100_000
    private const val WORD_NEXT_COUNT_MAX = 1_000_000
    private const val PHRASE_LEN_MAX = 500
    private const val PHRASES_LIST_MAX = 240
    private const val DICT_WORD_MAX = 64
    private const val DICT_LIST_MAX = 2000
    private const val DICT_FREQ_MAX = 1_000_000
    private const val DICT_REMOVED_MAX = 500
    private const val RULE_TEXT_MAX = 64
    private const val RULES_LIST_MAX = 400
    private const val RULES_REMOVED_MAX = 200

    /**
     * All pulls, scheduled pushes and hide pushes run on this single thread, so they never overlap
     * one another; the note* methods still run on the caller's thread.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "memory-sync").apply { isDaemon = true }
    }
    /**
     * Holds only the most recent debounced push, and schedulePush replaces it.
     */
    private var pushTask: ScheduledFuture<*>? = null

    /**
     * Used to deliver onDone callbacks and engine restores on the main thread.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** 本进程已为哪个账号拉过数据 */
    @Volatile
    private var pulledForUser: String? = null

    /**
     * Stamped only when a pull is actually queued; both the same-account debounce in pullOnce and
     * the staleness test in refresh read it.
     */
    @Volatile
    private var lastPullAttemptAt = 0L

    /** 上一次拉取尝试针对的账号；防抖只在同账号内生效 */
    @Volatile
    private var lastPullAttemptUser: String? = null

    /** 快捷短语自上次推送起有变化 */
    @Volatile
    private var phrasesDirty = false

    /** 词库自上次推送起有变化 */
    @Volatile
    private var dictDirty = false

    /** 云端没有数字键定义而本地有 → 下次要推 */
    @Volatile
    private var cloudLacksCodeMru = false

    /** 云端没有词链而本地有 → 下次要推 */
    @Volatile
    private var cloudLacksWordNext = false

    /** 上次拉到的云端设置，推送时原样带回，免得覆盖掉本机没有的设置项 */
    @Volatile
    private var cloudPrefs: JSONObject? = null

    /**
     * Goes through applicationContext, so every caller shares the same preferences file whatever
     * Context it passes.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 每个账号只真拉一次；同账号的重复尝试按 [PULL_RETRY_GAP_MS] 防抖。onDone 在主线程回调 */
    fun pullOnce(ctx: Context, onDone: (() -> Unit)? = null) {
        val userId = AccountStore.get(ctx).userId
        // Even when skipping, onDone is posted to the main thread, so a non-null callback fires
        // exactly once on every path through pullOnce.
        if (pulledForUser == userId) { if (onDone != null) main.post { onDone() }; return }
        val now = System.currentTimeMillis()
        // Example: the same user tries at t=0 and again 4 minutes later; 240000 < 300000, so the
        // second try is skipped. A different user passes at once because the debounce only applies
        // within one account.
        if (userId == lastPullAttemptUser && now - lastPullAttemptAt < PULL_RETRY_GAP_MS) { if (onDone != null) main.post { onDone() }; return }
        // Stamped before queueing, so a second call that arrives while the first pull is still
        // running on the worker is debounced instead of queueing a duplicate.
        lastPullAttemptAt = now
        lastPullAttemptUser = userId
        val app = ctx.applicationContext
        worker.execute {
            // Any exception from pull, including one from the push it may start, is logged and
            // swallowed, so onDone below still runs.
            runCatching { pull(app) }
                .onFailure { Log.w(TAG, "pull fail: ${it.message}") }
            if (onDone != null) main.post { onDone() }
        }
    }

    /** 距上次拉取尝试超过 [PULL_REFRESH_GAP_MS] 就作废判重再拉 */
    fun refresh(ctx: Context, onDone: (() -> Unit)? = null) {
        // Example: the last attempt was 6 minutes ago; 360000 ≥ 300000 clears pulledForUser.
        // Because PULL_RETRY_GAP_MS has the same value, pullOnce's debounce also passes and a real
        // pull happens. Under 5 minutes, pullOnce's own checks decide.
        if (System.currentTimeMillis() - lastPullAttemptAt >= PULL_REFRESH_GAP_MS) {
            pulledForUser = null
        }
        pullOnce(ctx, onDone)
    }

    /** 绕过判重与防抖强拉一次 */
    fun forcePull(ctx: Context, onDone: (() -> Unit)? = null) {
        // Clearing both the per-account marker and the debounce user lets pullOnce pass both of
        // its gates.
        pulledForUser = null
        lastPullAttemptUser = null
        pullOnce(ctx, onDone)
    }

    /** 键盘收起：有任一脏标记就在后台推一次 */
    fun onKeyboardHide(ctx: Context) {
        // Only these five flags trigger a hide push; wordNextDirty and the cloudLacks flags alone
        // never do.
        if (!KeyboardLearningStore.dirtySinceSync && !KeyboardPairStore.dirtySinceSync
            && !CodeMruStore.dirtySinceSync && !phrasesDirty && !dictDirty) return
        val app = ctx.applicationContext
        worker.execute { runCatching { push(app, "hide") }.onFailure { Log.w(TAG, "push fail: ${it.message}") } }
    }

    /** 快捷短语增删：把被删的原始文本记进待推删除表，下次推送让云端记墓碑 */
    fun notePhrasesChanged(ctx: Context, before: List<String>, after: List<String>) {
        phrasesDirty = true
        // A removal is a text that is present in before but absent from after. Example: before [a,
        // b, b], after [a] gives [b]. Empty texts and texts over PHRASE_LEN_MAX are never
        // recorded, because buildPushBody would drop them anyway.
        val removed = before.filter { it !in after && it.length in 1..PHRASE_LEN_MAX }.distinct()
        val app = ctx.applicationContext
        // The lock serialises this read-modify-write of the pending list with the other note
        // method, with bindAccount's reset, and with push's clearing of sent entries.
        synchronized(this) {
            // 删过又加回来的从删除表里撤掉
            val pending = readPending(app, K_PENDING_REMOVED).filter { it !in after }.toMutableList()
            for (r in removed) if (r !in pending) pending.add(r)
            // apply updates the in-memory preferences at once, so a readPending on the worker
            // right afterwards already sees the new list.
            prefs(app).edit().putString(K_PENDING_REMOVED, JSONArray(pending).toString()).apply()
            schedulePush(app, "phrases")
        }
    }

    /** 词库增删改：对照上一版算出被删的词 / 规则记进待推删除表；词库同步开着才排推送 */
    fun noteDictChanged(ctx: Context, before: DictData, after: DictData) {
        // Words are identified by their text and rules by their from text, so editing a rule's to
        // or a word's freq never counts as a removal.
        val afterWords = after.words.map { it.word }.toSet()
        val afterFroms = after.rules.map { it.from }.toSet()
        val removedWords = before.words.map { it.word }.filter { it !in afterWords && it.length in 1..DICT_WORD_MAX }.distinct()
        val removedFroms = before.rules.map { it.from }.filter { it !in afterFroms && it.length in 1..RULE_TEXT_MAX }.distinct()
        val app = ctx.applicationContext
        synchronized(this) {
            val pw = readPending(app, K_DICT_REMOVED_PENDING).filter { it !in afterWords }.toMutableList()
            for (r in removedWords) if (r !in pw) pw.add(r)
            val pr = readPending(app, K_RULES_REMOVED_PENDING).filter { it !in afterFroms }.toMutableList()
            for (r in removedFroms) if (r !in pr) pr.add(r)
            prefs(app).edit()
                .putString(K_DICT_REMOVED_PENDING, JSONArray(pw).toString())
                .putString(K_RULES_REMOVED_PENDING, JSONArray(pr).toString())
                .apply()
            // Removals are recorded even when dictionary sync is off, so they can go up later;
            // only the dirty flag and the scheduled push depend on the switch.
            if (DictSyncPref.enabled(app)) {
                dictDirty = true
                schedulePush(app, "dict")
            }
        }
    }

    /**
     * Debounce: cancel(false) drops a push that is still waiting but lets a running one finish.
     * Each call restarts the 2-second window, so edits at 0s, 1s and 1.5s produce a single push at
     * 3.5s.
     */
    private fun schedulePush(app: Context, reason: String) {
        pushTask?.cancel(false)
        pushTask = worker.schedule({
            runCatching { push(app, reason) }.onFailure { Log.w(TAG, "push fail: ${it.message}") }
        }, PUSH_DEBOUNCE_MS, TimeUnit.MILLISECONDS)
    }

    /** 账号变了就清掉上一个账号的同步基准和待推删除表 */
    private fun bindAccount(ctx: Context, userId: String) {
        val p = prefs(ctx)
        // This fast path runs outside the lock. A device with no stored account also counts as a
        // change, so its first bind starts from an empty baseline.
        if (p.getString(K_ACCOUNT, null) == userId) return
        synchronized(this) {
            // commit writes synchronously, so the caller's next read of K_SYNCED_AT or the pending
            // lists already sees them cleared; K_LAST_BI_PUSH is kept.
            p.edit().putString(K_ACCOUNT, userId)
                .remove(K_SYNCED_AT)
                .remove(K_PENDING_REMOVED)
                .remove(K_DICT_REMOVED_PENDING).remove(K_RULES_REMOVED_PENDING)
                .remove(K_LAST_PUSH)
                .commit()
        }
    }

    /**
     * Runs on the worker. It checks the switches and the login, binds the account, fetches the
     * profile, then merges the memory and phrase section and the dictionary section under separate
     * switches. Next it records the cloud settings and applies them if they are newer, and finally
     * pushes when local changes remain.
     */
    private fun pull(ctx: Context) {
        // 本地学习被清空 / 关掉时 epoch 会变，回灌前据此判断结果是否还作数
        val learningEpoch = LocalLearningPref.epoch
        val memOn = MemorySyncPref.enabled(ctx)
        val dictOn = DictSyncPref.enabled(ctx)
        if (!memOn && !dictOn) {
            Log.i(TAG, "pull skip: switch off")
            return
        }
        val acct = AccountStore.get(ctx)
        // Returning here leaves pulledForUser unset, so after the retry gap a later attempt tries
        // again.
        if (acct.accessToken.isEmpty()) {
            Log.i(TAG, "pull skip: not logged in")
            return
        }

        // Binding happens before syncedAt is read, so a new account starts with an empty baseline
        // and takes the first-sync path.
        bindAccount(ctx, acct.userId)

        // If the request throws, the exception leaves pull before pulledForUser is set, and
        // pullOnce's runCatching catches it.
        val res = AuthClient.profile(acct.accessToken)
        // Set as soon as the profile returns, before any merge runs, so a later throw in this
        // method does not lead pullOnce to fetch again for this account.
        pulledForUser = acct.userId

        val data = res.optJSONObject("data") ?: JSONObject()
        // An empty value means nothing has been pushed for this account yet, which makes this the
        // first sync.
        val syncedAt = prefs(ctx).getString(K_SYNCED_AT, "") ?: ""

        // ── 记忆 + 短语管线 ──
        var learnedMerged = 0
        var pairMerged = 0
        var codeMruMerged = 0
        var biMerged = 0
        var phrasesChanged = false
        var pending: List<String> = emptyList()
        if (memOn) {
            val cloudLearned = parseLearned(data.optJSONArray("learned"))
            learnedMerged = KeyboardLearningStore.mergeFromCloud(ctx, cloudLearned)
            pairMerged = KeyboardPairStore.mergeFromCloud(ctx, parsePairs(data.optJSONArray("pairs")))
            // 合并结果回到主线程灌进输入引擎
            if (learnedMerged > 0) {
                // The rows are loaded here on the worker, and only this snapshot is handed to the
                // main thread.
                val freq = KeyboardLearningStore.load(ctx)
                // The epoch was captured at the start of pull. If local learning has been turned
                // off or cleared since then, the engine is not refilled with this older merge.
                main.post { synchronized(LocalLearningPref.lock) {
                    if (LocalLearningPref.enabled(ctx) && LocalLearningPref.epoch == learningEpoch) PinyinEngine.restoreSelections(freq)
                } }
            }
            if (pairMerged > 0) {
                val rows = KeyboardPairStore.load(ctx)
                main.post { synchronized(LocalLearningPref.lock) {
                    if (LocalLearningPref.enabled(ctx) && LocalLearningPref.epoch == learningEpoch) PinyinEngine.restorePairs(rows)
                } }
            }

            // 数字键定义：云端 codeMru 加上 learned 里带数字编码的行一起合并
            val remoteCode = parseCodeMru(data.optJSONArray("codeMru"))
            val localCodeN = CodeMruStore.rowsForCloud(ctx).size
            // Set when the server has no digit-key rows but the device does; the final push check
            // and push read it to force an upload.
            cloudLacksCodeMru = remoteCode.isEmpty() && localCodeN > 0
            // Learned rows that carry a digit code become extra code rows, so both cloud sources
            // feed a single merge.
            val fromLearned = cloudLearned.filter { it.hasCode && MemoryMerge.isDigitCode(it.code) }
                .map { CodeMruRow(it.code, it.word, it.codeLast, it.codeCount, false) }
            // Returns the merged rows together with the number of changes; the engine is restored
            // only when that number is above zero.
            val (codeRows, codeChanged) = CodeMruStore.mergeFromCloud(ctx, remoteCode + fromLearned, 2000)
            codeMruMerged = codeChanged
            if (codeChanged > 0) {
                main.post { synchronized(LocalLearningPref.lock) {
                    if (LocalLearningPref.enabled(ctx) && LocalLearningPref.epoch == learningEpoch) PinyinEngine.restoreCodeMru(codeRows)
                } }
            }

            val remoteBi = CloudBigramStore.parseTable(data.optJSONObject("userBi"))
            val remoteWn = CloudBigramStore.parseTable(data.optJSONObject("userWordNext"))
            // Compared against the local pair rows, because push builds wordNext from those same
            // rows.
            cloudLacksWordNext = remoteWn.isEmpty() && KeyboardPairStore.rows(ctx).isNotEmpty()
            if (remoteBi.isNotEmpty() || remoteWn.isNotEmpty()) {
                val (bi, wn, n) = CloudBigramStore.mergeFromCloud(ctx, remoteBi, remoteWn)
                biMerged = n
                if (n > 0) {
                    main.post { synchronized(LocalLearningPref.lock) {
                        if (LocalLearningPref.enabled(ctx) && LocalLearningPref.epoch == learningEpoch) {
                            PinyinEngine.restoreCloudBigrams(bi, wn)
                        }
                    } }
                }
            }

            // 快捷短语：按云端列表 + 墓碑 + 本地待推删除表合并
            val remotePhrases = parseStrings(data.optJSONArray("phrases"))
            val tombstones = parseTombstones(data.optJSONObject("phraseTombstones"))
            // pending is read inside the merge lambda. It is kept after the merge, and a non-empty
            // list forces the push at the end of pull.
            phrasesChanged = QuickPhraseStore.mergeTexts(ctx) { local ->
                pending = readPending(ctx, K_PENDING_REMOVED)
                MemoryMerge.mergePhrases(local, remotePhrases, tombstones, syncedAt, pending, 100)
            }
        }

        // ── 词库管线（独立开关）──
        var dictChanged = false
        var dictPending: List<String> = emptyList()
        var rulesPending: List<String> = emptyList()
        if (dictOn) {
            // Only word texts and rule from texts go into the plan; any other fields are left to
            // DictionaryStore.applyCloudPlan.
            val localDict = DictionaryStore.load(ctx)
            dictPending = readPending(ctx, K_DICT_REMOVED_PENDING)
            rulesPending = readPending(ctx, K_RULES_REMOVED_PENDING)
            val plan = DictSync.plan(
                localWords = localDict.words.map { it.word },
                localRuleFroms = localDict.rules.map { it.from },
                remote = DictRemote(
                    words = parseDict(data.optJSONArray("dict")),
                    rules = parseRules(data.optJSONArray("rules")),
                    wordTombstones = parseTombstones(data.optJSONObject("dictTombstones")),
                    ruleTombstones = parseTombstones(data.optJSONObject("ruleTombstones")),
                ),
                syncedAt = syncedAt,
                pendingRemovedWords = dictPending,
                pendingRemovedRules = rulesPending,
            )
            dictChanged = DictionaryStore.applyCloudPlan(ctx, plan)
        }

        // ── 设置项 ──
        val remotePrefs = data.optJSONObject("prefs") ?: JSONObject()
        // Replaced on every pull, even when it is not applied, so later pushes echo back the
        // server's latest settings.
        cloudPrefs = remotePrefs
        // updatedAt 比本地基准新才落地；首次（syncedAt 为空）一律落地
        val remoteAt = res.optString("updatedAt", "")
        // This is a plain string comparison of the two updatedAt values; the literal "null" counts
        // as missing. With an empty syncedAt, any non-empty remoteAt is applied.
        val remoteNewer = remoteAt.isNotEmpty() && remoteAt != "null" &&
            (syncedAt.isEmpty() || remoteAt > syncedAt)
        if (remoteNewer) applyRemotePrefs(ctx, remotePrefs)
        Log.i(TAG, "pull ok learned+$learnedMerged pairs+$pairMerged codeMru+$codeMruMerged bi+$biMerged phrasesChanged=$phrasesChanged dictChanged=$dictChanged first=${syncedAt.isEmpty()}")

        // 首次同步或本地还有没推上去的东西 → 紧接着推一次
        if (syncedAt.isEmpty() || pending.isNotEmpty() || phrasesDirty || dictDirty
            || dictPending.isNotEmpty() || rulesPending.isNotEmpty()
            || KeyboardLearningStore.dirtySinceSync || KeyboardPairStore.dirtySinceSync
            || CodeMruStore.dirtySinceSync || cloudLacksCodeMru || cloudLacksWordNext) {
            // The push runs inline on the worker; an exception from it reaches pullOnce's
            // runCatching, but the merges above are already applied.
            push(ctx, "pull")
        }
    }

    /** 云端设置落地：润色档与翻译目标，和本地不同才写 */
    private fun applyRemotePrefs(ctx: Context, prefs: JSONObject) {
        // An unknown style name gives null, and then nothing is changed.
        PolishStyle.ofCloud(prefs.optString("polishStyle"))?.let { cloudStyle ->
            if (cloudStyle != PolishStylePref.get(ctx)) {
                PolishStylePref.set(ctx, cloudStyle)
                // Changing the polish style also updates the modal-particle stripping setting that
                // goes with it.
                Experiments.setStripModalParticles(ctx, PolishStyle.stripModalFor(cloudStyle))
                Log.i(TAG, "prefs 落地：润色档 -> ${cloudStyle.label}")
            }
        }
        // The target is applied only if it is non-empty, in TranslatePref.LANGUAGES, and different
        // from the local value.
        prefs.optString("translateTarget").trim().let { t ->
            if (t.isNotEmpty() && t in TranslatePref.LANGUAGES && t != TranslatePref.target(ctx)) {
                TranslatePref.setTarget(ctx, t)
                Log.i(TAG, "prefs 落地：翻译目标 -> $t")
            }
        }
    }

    /** 推送用的 prefs：云端原样带回，再用本机的润色档 / 翻译目标覆盖。从没拉到过云端设置时不带 */
    private fun prefsForPush(ctx: Context): JSONObject? {
        // Until a pull has stored cloudPrefs, the body has no prefs key at all, so settings this
        // device never saw are not overwritten.
        val base = cloudPrefs ?: return null
        return JSONObject().also { j ->
            base.keys().forEach { j.put(it, base.opt(it)) }
            PolishStyle.cloudName(PolishStylePref.get(ctx))?.let { j.put("polishStyle", it) }
            // The local translate target is always written, even when it matches the cloud value.
            j.put("translateTarget", TranslatePref.target(ctx))
        }
    }

    /**
     * Runs on the worker. It snapshots and clears the dirty flags, builds the body from the local
     * stores, sends it, and restores the flags if sending throws. On success it reconciles what
     * the server rejected, then updates the baseline, the push times and the pending lists.
     */
    private fun push(ctx: Context, reason: String) {
        val memOn = MemorySyncPref.enabled(ctx)
        val dictOn = DictSyncPref.enabled(ctx)
        if (!memOn && !dictOn) {
            Log.i(TAG, "push skip: switch off reason=$reason")
            return
        }
        val acct = AccountStore.get(ctx)
        if (acct.accessToken.isEmpty()) {
            Log.i(TAG, "push skip: not logged in reason=$reason")
            return
        }
        bindAccount(ctx, acct.userId)

        // 先记下脏标记再清掉；推送失败时恢复
        val wasLearned = KeyboardLearningStore.dirtySinceSync
        val wasPairs = KeyboardPairStore.dirtySinceSync
        val wasCode = CodeMruStore.dirtySinceSync
        // Example: wordNextDirty is set and the last wordNext push was 2 hours ago; 7200000 <
        // 21600000, so wordNext is left out. cloudLacksWordNext skips the gap.
        val withWordNext = memOn && (cloudLacksWordNext
            || (KeyboardPairStore.wordNextDirty
                && System.currentTimeMillis() - prefs(ctx).getLong(K_LAST_BI_PUSH, 0L) >= BI_PUSH_MIN_GAP_MS))
        val wasWordNext = KeyboardPairStore.wordNextDirty
        val wasPhrases = phrasesDirty
        val wasDict = dictDirty
        // The flags are cleared before the rows are read, so an edit made while the push is in
        // flight sets them again and goes out next time.
        if (memOn) {
            KeyboardLearningStore.dirtySinceSync = false
            KeyboardPairStore.dirtySinceSync = false
            CodeMruStore.dirtySinceSync = false
            if (withWordNext) KeyboardPairStore.wordNextDirty = false
            phrasesDirty = false
        }
        if (dictOn) dictDirty = false

        val learned = if (memOn) KeyboardLearningStore.rows(ctx) else null
        val pairs = if (memOn) KeyboardPairStore.rows(ctx) else null
        val codeMru = if (memOn) CodeMruStore.rowsForCloud(ctx) else null
        // wordNext reuses the pair rows, and buildPushBody regroups them into a table.
        val wordNext = if (withWordNext) pairs else null
        val phrases = if (memOn) QuickPhraseStore.load(ctx).map { it.text } else null
        // 待逻辑删除的短语：带上云后服务端写墓碑
        val pending = if (memOn) readPending(ctx, K_PENDING_REMOVED) else emptyList()
        val localDict = if (dictOn) DictionaryStore.load(ctx) else null
        val syncedAt = prefs(ctx).getString(K_SYNCED_AT, "") ?: ""

        val body = buildPushBody(
            learned, pairs, phrases, pending, syncedAt,
            dict = localDict?.words,
            rules = localDict?.rules,
            dictRemoved = if (dictOn) readPending(ctx, K_DICT_REMOVED_PENDING) else emptyList(),
            rulesRemoved = if (dictOn) readPending(ctx, K_RULES_REMOVED_PENDING) else emptyList(),
            prefs = prefsForPush(ctx),
            codeMru = codeMru, wordNext = wordNext,
        )
        // Read back from the built body after filtering and capping, so only entries that actually
        // went out are cleared from the pending lists or used in reconciliation.
        val sentRemoved = body.optJSONArray("phrasesRemoved")?.let { parseStrings(it) } ?: emptyList()
        val sentPhrases = parseStrings(body.optJSONArray("phrases")).toSet()
        val sentDictRemoved = body.optJSONArray("dictRemoved")?.let { parseStrings(it) } ?: emptyList()
        val sentRulesRemoved = body.optJSONArray("rulesRemoved")?.let { parseStrings(it) } ?: emptyList()
        val sentWords = keysOf(body.optJSONArray("dict"), "word")
        val sentFroms = keysOf(body.optJSONArray("rules"), "from")

        // Only flags that were set before are restored, and the exception is rethrown so the
        // caller logs it; the pending lists are left as they are.
        val pushed = runCatching { AuthClient.pushProfile(acct.accessToken, body) }.getOrElse { e ->
            if (wasLearned) KeyboardLearningStore.dirtySinceSync = true
            if (wasPairs) KeyboardPairStore.dirtySinceSync = true
            if (wasCode) CodeMruStore.dirtySinceSync = true
            if (wasWordNext) KeyboardPairStore.wordNextDirty = true
            if (wasPhrases) phrasesDirty = true
            if (wasDict) dictDirty = true
            throw e
        }

        // 用服务端返回的合并结果校正本地：被拒收的短语 / 词 / 规则
        val returned = pushed.optJSONObject("data") ?: JSONObject()
        val returnedPhrases = parseStrings(returned.optJSONArray("phrases"))
        val returnedTomb = parseTombstones(returned.optJSONObject("phraseTombstones"))
        // Phrases sent but missing from the server's reply are reconciled against its list and
        // tombstones.
        val reconciled = QuickPhraseStore.mergeTexts(ctx) { local ->
            MemoryMerge.reconcileAfterPush(local, sentPhrases, returnedPhrases, returnedTomb)
        }
        var dictReconciled = 0
        if (dictOn) {
            // Words and rules that were sent but rejected by the server are applied as removals
            // through the same plan path that pull uses.
            val deadWords = MemoryMerge.rejectedAfterPush(
                sentWords,
                keysOf(returned.optJSONArray("dict"), "word"),
                parseTombstones(returned.optJSONObject("dictTombstones")),
            )
            val deadRules = MemoryMerge.rejectedAfterPush(
                sentFroms,
                keysOf(returned.optJSONArray("rules"), "from"),
                parseTombstones(returned.optJSONObject("ruleTombstones")),
            )
            DictionaryStore.applyCloudPlan(ctx, DictSyncPlan(deadWords, deadRules))
            dictReconciled = deadWords.size + deadRules.size
        }

        val updatedAt = pushed.optString("updatedAt", "")
        // The lock keeps this pending-list clearing from interleaving with the read-modify-write
        // in the note methods.
        synchronized(this) {
            val edit = prefs(ctx).edit().putLong(K_LAST_PUSH, System.currentTimeMillis())
            if (withWordNext) {
                edit.putLong(K_LAST_BI_PUSH, System.currentTimeMillis())
                cloudLacksWordNext = false
            }
            // cloudLacksCodeMru is cleared only when at least one digit-key row was sent.
            if (!codeMru.isNullOrEmpty()) cloudLacksCodeMru = false
            // The baseline moves only when the server returns a real updatedAt; otherwise the next
            // pull still compares against the old one.
            if (updatedAt.isNotEmpty() && updatedAt != "null") edit.putString(K_SYNCED_AT, updatedAt)
            // 已送达的删除项从待推表里去掉
            clearSent(ctx, K_PENDING_REMOVED, sentRemoved)?.let { edit.putString(K_PENDING_REMOVED, it) }
            clearSent(ctx, K_DICT_REMOVED_PENDING, sentDictRemoved)?.let { edit.putString(K_DICT_REMOVED_PENDING, it) }
            clearSent(ctx, K_RULES_REMOVED_PENDING, sentRulesRemoved)?.let { edit.putString(K_RULES_REMOVED_PENDING, it) }
            edit.apply()
        }
        Log.i(TAG, "push ok reason=$reason learned=${learned?.size} pairs=${pairs?.size} codeMru=${codeMru?.size} wordNext=${wordNext?.size} phrases=${phrases?.size} removed=${sentRemoved.size} reconciled=$reconciled dict=${sentWords.size} rules=${sentFroms.size} dictRemoved=${sentDictRemoved.size} dictReconciled=$dictReconciled")
    }

    /** 组装推送请求体；传 null 的部分不带 */
    internal fun buildPushBody(
        learned: List<LearnedRow>?,
        pairs: List<PairRow>?,
        phrases: List<String>?,
        pending: List<String>,
        syncedAt: String,
        dict: List<DictEntry>? = null,
        rules: List<ReplaceRule>? = null,
        dictRemoved: List<String> = emptyList(),
        rulesRemoved: List<String> = emptyList(),
        prefs: JSONObject? = null,
        codeMru: List<CodeMruRow>? = null,
        wordNext: List<PairRow>? = null,
    ): JSONObject {
        // Each section is added only when its argument is non-null; pending removals are added
        // only when their section is present and the filtered list is non-empty.
        val body = JSONObject()
        if (learned != null) {
            body.put("learned", JSONArray().apply {
                // Example: rows (a, freq 5), (b, freq 5, newer last), (c, freq 9) are sent in the
                // order c, b, a; only the top LEARNED_LIST_MAX rows are kept.
                learned.filter { it.word.length in 1..LEARNED_WORD_MAX }
                    .sortedWith(compareByDescending<LearnedRow> { it.freq }.thenByDescending { it.last })
                    .take(LEARNED_LIST_MAX)
                    .forEach {
                        val o = JSONObject().put("word", it.word)
                            .put("freq", it.freq.coerceIn(1, LEARNED_FREQ_MAX))
                            .put("last", it.last.coerceIn(0L, TIME_MAX))
                        // Code fields are added only when the row has a code, the code is at most
                        // CODE_MAX characters and the form is at most 2.
                        if (it.hasCode && it.code.length <= CODE_MAX && it.form.length <= 2) {
                            o.put("code", it.code).put("form", it.form)
                                .put("codeCount", it.codeCount.coerceIn(1, CODE_COUNT_MAX))
                                .put("codeLast", it.codeLast.coerceIn(0L, TIME_MAX))
                        }
                        put(o)
                    }
            })
        }
        if (pairs != null) {
            body.put("pairs", JSONArray().apply {
                // Pairs are ranked by count, then by recency, so rows past PAIRS_LIST_MAX are the
                // least used.
                pairs.filter { it.prev.length in 1..PAIR_WORD_MAX && it.next.length in 1..PAIR_WORD_MAX }
                    .sortedWith(compareByDescending<PairRow> { it.count }.thenByDescending { it.last })
                    .take(PAIRS_LIST_MAX)
                    .forEach {
                        put(JSONObject().put("prev", it.prev).put("next", it.next)
                            .put("count", it.count.coerceIn(1, PAIR_COUNT_MAX))
                            .put("last", it.last.coerceIn(0L, TIME_MAX)))
                    }
            })
        }
        if (codeMru != null) {
            // 每行 [code, word, time, count]
            body.put("codeMru", JSONArray().apply {
                // Most recent first, so any rows cut by CODE_MRU_LIST_MAX are the oldest.
                codeMru.filter { MemoryMerge.isDigitCode(it.code) && it.word.length in 1..LEARNED_WORD_MAX }
                    .sortedByDescending { it.time }
                    .take(CODE_MRU_LIST_MAX)
                    .forEach {
                        put(JSONArray().put(it.code).put(it.word)
                            .put(it.time.coerceIn(0L, TIME_MAX))
                            .put(it.count.coerceIn(1, CODE_MRU_COUNT_MAX)))
                    }
            })
        }
        if (wordNext != null) {
            // prev -> (next -> count)
            val t = HashMap<String, HashMap<String, Int>>()
            // Self-pairs and words longer than 16 characters are dropped. Duplicate prev/next rows
            // add up: (a, b, 3) and (a, b, 4) become a → b = 7.
            wordNext.filter { it.prev.length in 1..16 && it.next.length in 1..16 && it.prev != it.next }
                .forEach { r ->
                    t.getOrPut(r.prev) { HashMap(4) }
                        .merge(r.next, r.count.coerceIn(1, WORD_NEXT_COUNT_MAX), Int::plus)
                }
            body.put("userWordNext", CloudBigramStore.toJson(MemoryMerge.capPairTable(t, 12000)))
        }
        if (phrases != null) {
            // Phrases keep their stored order, and the first PHRASES_LIST_MAX are sent.
            body.put("phrases", JSONArray(phrases.filter { it.length in 1..PHRASE_LEN_MAX }.take(PHRASES_LIST_MAX)))
            val removed = pending.filter { it.length in 1..PHRASE_LEN_MAX }.take(PHRASES_LIST_MAX)
            if (removed.isNotEmpty()) body.put("phrasesRemoved", JSONArray(removed))
        }
        if (dict != null) {
            body.put("dict", JSONArray().apply {
                // DictionaryStore.rank decides which DICT_LIST_MAX words survive the cut.
                DictionaryStore.rank(dict.filter { it.word.length in 1..DICT_WORD_MAX })
                    .take(DICT_LIST_MAX)
                    .forEach {
                        put(JSONObject().put("word", it.word).put("auto", it.auto)
                            .put("freq", it.freq.coerceIn(1, DICT_FREQ_MAX))
                            .put("last", it.last.coerceIn(0L, TIME_MAX)))
                    }
            })
            val gone = dictRemoved.filter { it.length in 1..DICT_WORD_MAX }.take(DICT_REMOVED_MAX)
            if (gone.isNotEmpty()) body.put("dictRemoved", JSONArray(gone))
        }
        if (rules != null) {
            body.put("rules", JSONArray().apply {
                // Both sides of a rule must fit RULE_TEXT_MAX; rules keep their stored order.
                rules.filter { it.from.length in 1..RULE_TEXT_MAX && it.to.length in 1..RULE_TEXT_MAX }
                    .take(RULES_LIST_MAX)
                    .forEach { put(JSONObject().put("from", it.from).put("to", it.to)) }
            })
            val gone = rulesRemoved.filter { it.length in 1..RULE_TEXT_MAX }.take(RULES_REMOVED_MAX)
            if (gone.isNotEmpty()) body.put("rulesRemoved", JSONArray(gone))
        }
        if (prefs != null) body.put("prefs", prefs)
        // basedOn is left out on first sync and cut to 64 characters otherwise.
        if (syncedAt.isNotEmpty()) body.put("basedOn", syncedAt.take(64))
        return body
    }

    // ===== 工具 =====

    private fun readPending(ctx: Context, key: String): List<String> =
        parseStrings(runCatching { JSONArray(prefs(ctx).getString(key, "[]")) }.getOrNull())

    /** 从待推表里去掉已送达的条目；没有送达的返回 null（不用改） */
    private fun clearSent(ctx: Context, key: String, sent: List<String>): String? =
        if (sent.isEmpty()) null
        else JSONArray(readPending(ctx, key).filter { it !in sent }).toString()

    /**
     * Returns the non-empty values of field from the object entries; entries that are not objects
     * are skipped.
     */
    private fun keysOf(arr: JSONArray?, field: String): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.optString(field)?.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Drops JSON nulls and empty strings, so no empty text ever reaches a pending list or a
     * tombstone comparison.
     */
    private fun parseStrings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            if (arr.isNull(i)) null else arr.optString(i).takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Maps each key to its value as a string.
     */
    private fun parseTombstones(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        return o.keys().asSequence().associateWith { o.optString(it) }
    }

    /**
     * Rows without a non-empty trimmed word are skipped; freq is raised to at least 1.
     */
    private fun parseLearned(arr: JSONArray?): List<LearnedRow> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val w = o.optString("word").trim()
            if (w.isEmpty()) return@mapNotNull null
            val code = o.optString("code").trim()
            val form = o.optString("form").trim()
            val n = o.optInt("codeCount", 0)
            // All three of code, form and a positive codeCount are needed to build the coded row;
            // otherwise the code data is dropped and the row is kept as a plain word.
            if (code.isNotEmpty() && form.isNotEmpty() && n > 0) {
                LearnedRow(w, o.optInt("freq", 1).coerceAtLeast(1), o.optLong("last", 0L),
                    code, form, n, o.optLong("codeLast", 0L).coerceAtLeast(0L))
            } else {
                LearnedRow(w, o.optInt("freq", 1).coerceAtLeast(1), o.optLong("last", 0L))
            }
        }
    }

    /** 每行 [code, word, time, count]；非数字编码、空词或次数 < 1 的行跳过 */
    internal fun parseCodeMru(arr: JSONArray?): List<CodeMruRow> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val r = arr.optJSONArray(i)
            // Rows that are not arrays or have fewer than 4 elements are skipped.
            if (r == null || r.length() < 4) return@mapNotNull null
            // The code is not trimmed, while the word is; isDigitCode alone decides whether the
            // code is accepted.
            val code = r.optString(0)
            val word = r.optString(1).trim()
            val n = r.optInt(3, 0)
            if (MemoryMerge.isDigitCode(code) && word.isNotEmpty() && n >= 1) {
                CodeMruRow(code, word, r.optLong(2, 0L).coerceAtLeast(0L), n, false)
            } else null
        }
    }

    private fun parseDict(arr: JSONArray?): List<DictEntry> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val w = o.optString("word").trim()
            // A row is kept only with a non-empty trimmed word; freq is raised to at least 1 and
            // last to at least 0.
            if (w.isEmpty()) null
            else DictEntry(w, o.optBoolean("auto", false),
                o.optInt("freq", 1).coerceAtLeast(1),
                o.optLong("last", 0L).coerceAtLeast(0L))
        }
    }

    private fun parseRules(arr: JSONArray?): List<ReplaceRule> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val f = o.optString("from").trim()
            // from is trimmed but to is kept exactly as stored, so spacing in a replacement
            // survives.
            val t = o.optString("to")
            if (f.isNotEmpty() && t.isNotEmpty()) ReplaceRule(f, t) else null
        }
    }

    private fun parsePairs(arr: JSONArray?): List<PairRow> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val p = o.optString("prev").trim()
            val n = o.optString("next").trim()
            if (p.isNotEmpty() && n.isNotEmpty()) {
                // Pairs need both words after trimming; count is raised to at least 1, and last is
                // taken as given.
                PairRow(p, n, o.optInt("count", 1).coerceAtLeast(1), o.optLong("last", 0L))
            } else null
        }
    }
}
