package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DictionaryStore {

    /**
     * Renaming the file or key makes load find nothing and return an empty dict.
     */
    private const val PREFS = "voiceflow_dict"
    private const val KEY = "dict_v1"

    const val MAX_WORDS = 300
    const val MAX_RULES = 300
    const val MAX_CONTACTS = 100
    // Longest word accepted from a backup.
    const val MAX_WORD_LEN = 32

    const val AUTO_ADMIT_STRIKES = 2

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Missing or unparsable stored data reads as an empty dict. */
    fun load(ctx: Context): DictData {
        val raw = prefs(ctx).getString(KEY, null) ?: return DictData()
        // A JSONException from bad stored text falls back to an empty dict rather than throwing.
        return runCatching { parse(raw) }.getOrDefault(DictData())
    }

    @Synchronized
    fun save(ctx: Context, data: DictData) {
        // Read the old state before writing, because MemorySync needs the before and after to work
        // out the diff.
        val prev = load(ctx)
        write(ctx, data)
        MemorySync.noteDictChanged(ctx, prev, data)
    }

    /** Writes [next] and reports the change to MemorySync with [prev] limited to
     *  the words that survived, so words dropped by the cap are not reported as
     *  removed. */
    private fun writeTrimmed(ctx: Context, prev: DictData, next: DictData) {
        // Words are matched by name, since trimming only drops entries and never edits them.
        val keep = next.words.mapTo(HashSet()) { it.word }
        write(ctx, next)
        MemorySync.noteDictChanged(ctx, prev.copy(words = prev.words.filter { it.word in keep }), next)
    }

    private fun write(ctx: Context, data: DictData) {
        // apply() updates the in-memory prefs at once, so a load right after this sees the new
        // data before the disk write finishes.
        prefs(ctx).edit().putString(KEY, serialize(data)).apply()
    }

    /**
     * Merge a cloud [plan] into local state in ONE read-modify-write, so
     * a sync can never clobber a word added locally in the meantime. Unlike
     * [save], this does NOT call MemorySync.noteDictChanged: the change came
     * *from* the cloud.
     *
     * Words are deduped by name, bucket fields take the max, rules merge
     * first-wins, all capped like the CRUD paths.
     *
     * @return true iff anything actually changed.
     */
    @Synchronized
    fun applyCloudPlan(ctx: Context, plan: DictSyncPlan): Boolean {
        // An empty plan returns before flushing, so queued usage stays queued.
        if (plan.isEmpty) return false
        // Settle any debounced commit first, so its bucket hits land on the
        // pre-merge store and fold into the cloud's counts below (max).
        flushUsageLocked(ctx)
        val data = load(ctx)

        val words = mergeWords(data.words, plan.removeWords, plan.importWords)

        // Cloud removals apply first. Imports are then first-wins, so a local rule keeps priority
        // over a cloud rule with the same from.
        val rules = data.rules.filterNot { it.from in plan.removeRules }.toMutableList()
        for (r in plan.importRules) {
            // Imports stop at MAX_RULES. Local rules already present are never dropped to make
            // room.
            if (rules.size >= MAX_RULES) break
            if (rules.none { it.from == r.from }) rules += r
        }

        val next = data.copy(words = words, rules = rules)
        // Data-class equality compares whole lists, so a plan that changes nothing skips the write
        // and reports false.
        if (next == data) return false
        write(ctx, next)
        return true
    }

    // ---- Word usage ----
    // Committed texts are queued and counted into the local word usage by a
    // debounced flush.
    private const val USAGE_FLUSH_MS = 2_000L
    private val usageQueue = mutableListOf<Pair<String, Long>>()
    private var usageTask: ScheduledFuture<*>? = null
    /**
     * A single daemon thread runs flushes one at a time and does not keep the process alive on its
     * own.
     */
    private val usageWorker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "dict-usage").apply { isDaemon = true }
    }

    // Words the user added by hand, held until drained by [drainPendingReport]
    // (capped).
    private const val MAX_PENDING_REPORT = 32
    private val pendingReport = mutableListOf<String>()

    fun drainPendingReport(): List<String> =
        synchronized(pendingReport) { pendingReport.toList().also { pendingReport.clear() } }

    // ---- CRUD ----
    @Synchronized
    fun addWord(ctx: Context, word: String, auto: Boolean = false) {
        val w = word.trim()
        if (w.isEmpty()) return
        // Settle pending commit usage BEFORE mutating, so the freq already in
        // the store is folded into the RANK sort below and can't reorder after.
        flushUsageLocked(ctx)
        val data = load(ctx)
        // The match is exact. Re-adding an existing word changes nothing, not even its freq.
        if (data.words.any { it.word == w }) return
        // Newest words go to the head; trimWords drops the least-ranked tail
        // when over cap.
        writeTrimmed(ctx, data, data.copy(words = withNewWord(data.words, w, auto, System.currentTimeMillis())))
        // Manual adds are queued for drainPendingReport; auto adds are not.
        if (!auto) synchronized(pendingReport) {
            // Manual adds beyond 32 undrained entries are not queued.
            if (pendingReport.size < MAX_PENDING_REPORT) pendingReport.add(w)
        }
    }

    @Synchronized
    fun removeWord(ctx: Context, word: String) {
        val data = load(ctx)
        // The word is matched exactly as given, without trimming.
        save(ctx, data.copy(words = data.words.filterNot { it.word == word }))
    }

    @Synchronized
    fun addRule(ctx: Context, from: String, to: String) {
        val f = from.trim()
        val t = to.trim()
        if (f.isEmpty() || t.isEmpty()) return
        val data = load(ctx)
        // An existing rule with the same from is replaced and the new one moves to the head.
        val rules = data.rules.filterNot { it.from == f }
        save(ctx, data.copy(rules = listOf(ReplaceRule(f, t)) + rules))
    }

    // ---- Edit (keep position) ----
    @Synchronized
    fun updateWord(ctx: Context, old: String, new: String) {
        val n = new.trim()
        if (n.isEmpty() || n == old) return
        val data = load(ctx)
        val i = data.words.indexOfFirst { it.word == old }
        if (i < 0) return
        val dupAt = data.words.indexOfFirst { it.word == n }
        val list = data.words.toMutableList()
        list[i] = list[i].copy(word = n, auto = false)  // editing = promoting to manual
        // If the new name already exists elsewhere, that entry is dropped so names stay unique.
        // The edited entry moves up one slot when the duplicate came before it.
        if (dupAt >= 0 && dupAt != i) list.removeAt(dupAt)
        save(ctx, data.copy(words = list))
    }

    @Synchronized
    fun updateRule(ctx: Context, oldFrom: String, from: String, to: String) {
        val f = from.trim()
        val t = to.trim()
        if (f.isEmpty() || t.isEmpty()) return
        val data = load(ctx)
        val i = data.rules.indexOfFirst { it.from == oldFrom }
        if (i < 0) return
        val list = data.rules.toMutableList()
        list[i] = ReplaceRule(f, t)
        if (f != oldFrom) {
            val dupAt = list.indices.firstOrNull { it != i && list[it].from == f } ?: -1
            if (dupAt >= 0 && dupAt != i) list.removeAt(dupAt)
        }
        save(ctx, data.copy(rules = list))
    }

    /** Code-point lexicographic compare (Kotlin's String.compareTo is UTF-16
     *  unit based), so characters outside the BMP order by code point. */
    private fun compareCodePoints(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a.codePointAt(i)
            val cb = b.codePointAt(j)
            if (ca != cb) return ca.compareTo(cb)
            i += Character.charCount(ca)
            j += Character.charCount(cb)
        }
        // One string is a prefix of the other here, and the shorter sorts first: for "ab" vs "abc"
        // both stop at 2, and 0 vs 1 gives -1.
        return (a.length - i).compareTo(b.length - j)
    }

    /** Rank order for dictionary words. Curated words (`auto=false`) rank
     *  above auto-learned ones; within a group: most-used first, then
     *  most-recently-used, then a code-point word tiebreak so the order is
     *  stable. */
    val RANK = compareBy<DictEntry> { it.auto }
        .thenByDescending { it.freq }
        .thenByDescending { it.last }
        .thenComparator { a, b -> compareCodePoints(a.word, b.word) }

    fun rank(words: List<DictEntry>): List<DictEntry> = words.sortedWith(RANK)

    /** Cap a word list at [cap], dropping from the RANK tail (least valuable),
     *  keeping the original order of the survivors. */
    fun trimWords(words: List<DictEntry>, cap: Int = MAX_WORDS): List<DictEntry> {
        if (words.size <= cap) return words
        // Survivors are chosen by word name, which relies on names being unique in the list.
        val keep = rank(words).take(cap).mapTo(HashSet()) { it.word }
        return words.filter { it.word in keep }
    }

    /** Add a new word at position 0 with freq 1 and last = [now], then
     *  enforce the cap by dropping from the RANK tail. */
    internal fun withNewWord(words: List<DictEntry>, word: String, auto: Boolean, now: Long): List<DictEntry> =
        trimWords(listOf(DictEntry(word, auto, 1, now)) + words)

    /** Fold cloud-imported entries into the local list.
     *  A word present on both sides KEEPS its local position, while
     *  freq/last take the max and auto stays only if both agree. Words only
     *  on the cloud are APPENDED in incoming order. [remove] (cloud
     *  retirements) drops local entries first. The result is trimmed by RANK
     *  when over the word cap. */
    internal fun mergeWords(
        local: List<DictEntry>,
        remove: Collection<String>,
        incoming: List<DictEntry>,
    ): List<DictEntry> {
        val out = local.filterNot { it.word in remove }.toMutableList()
        val idxOf = HashMap<String, Int>()
        out.forEachIndexed { i, e -> idxOf[e.word] = i }
        for (ce in incoming) {
            val i = idxOf[ce.word]
            if (i == null) {
                idxOf[ce.word] = out.size
                out.add(ce)
            } else {
                val cur = out[i]
                out[i] = cur.copy(
                    auto = cur.auto && ce.auto,
                    freq = max(cur.freq, ce.freq),
                    last = max(cur.last, ce.last),
                )
            }
        }
        return trimWords(out)
    }

    /** Count committed texts into [words] locally: each entry gets freq += the
     *  number of [texts] containing its word, and last = the newest such hit.
     *  Returns the input list itself when nothing matched, so callers can
     *  skip the write. */
    internal fun countUsage(words: List<DictEntry>, texts: List<Pair<String, Long>>): List<DictEntry> {
        // Return the input itself so the identity check in flushUsageLocked can skip the write.
        if (texts.isEmpty() || words.isEmpty()) return words
        var changed = false
        val out = words.map { e ->
            var hits = 0; var newest = e.last
            // This is a substring match counted once per text, so "ab" hits in "cabd", and "ab ab"
            // adds only 1.
            for ((t, at) in texts) if (t.contains(e.word)) { hits++; if (at > newest) newest = at }
            if (hits == 0) e else { changed = true; e.copy(freq = e.freq + hits, last = newest) }
        }
        return if (changed) out else words
    }

    /** Queue a committed text for a batched usage count. The flush runs
     *  [USAGE_FLUSH_MS] after the first queued commit, so a burst of inserts
     *  costs one read-modify-write. */
    fun noteCommitted(ctx: Context, text: String) {
        if (text.isBlank()) return
        val app = ctx.applicationContext
        synchronized(usageQueue) {
            // At most 200 texts wait per flush window. Later commits in the same window are
            // dropped but still trigger scheduling.
            if (usageQueue.size < 200) usageQueue.add(text to System.currentTimeMillis())
            if (usageTask == null) {
                // Only the application context is captured, so the delayed task does not hold the
                // caller's context.
                usageTask = usageWorker.schedule({ flushUsage(app) }, USAGE_FLUSH_MS,
                    TimeUnit.MILLISECONDS)
            }
        }
    }

    /** Scheduled variant: takes the store lock around the shared flush so it
     *  can't interleave with the other store writes. */
    @Synchronized
    private fun flushUsage(ctx: Context) {
        flushUsageLocked(ctx)
    }

    /** Drain the usage queue and fold its hits into the local counts. Caller
     *  must hold the store lock. A counting error leaves the words unchanged. */
    private fun flushUsageLocked(ctx: Context) {
        val texts: List<Pair<String, Long>>
        synchronized(usageQueue) {
            // Clear the handle before draining so the next noteCommitted schedules a fresh flush.
            // A task that is already scheduled still runs later and finds an empty queue.
            usageTask = null
            texts = usageQueue.toList()
            usageQueue.clear()
        }
        if (texts.isEmpty()) return
        val data = load(ctx)
        val updated = runCatching { countUsage(data.words, texts) }.getOrDefault(data.words)
        // This is an identity check: countUsage returns the same list instance when no text
        // matched, so an unchanged dict is not rewritten.
        if (updated !== data.words) write(ctx, data.copy(words = updated))
    }

    // ---- Contacts ----
    /** A Chinese personal name: 2-8 CJK chars once trimmed. */
    fun isChineseName(name: String): Boolean {
        val n = name.trim()
        // Only the 0x4E00..0x9FFF block is accepted, so every char counts as one unit and length
        // is the character count.
        return n.length in 2..8 && n.all { it.code in 0x4E00..0x9FFF }
    }

    /** Reduce a raw phone-contact display name to its first run of CJK
     *  characters (a space after a single leading character is skipped), or
     *  null if that isn't a Chinese name. */
    fun normalizeContactName(raw: String): String? {
        val s = raw.trim()
        var cjk = 0
        val sb = StringBuilder()
        for (ch in s) {
            when {
                ch.code in 0x4E00..0x9FFF -> { sb.append(ch); cjk++ }
                // Examples: "张 三" gives "张三", "张三 同事" gives "张三", "Dr.王五" gives "王五", "王五abc"
                // gives "王五", and "李" alone gives null.
                ch.isWhitespace() && cjk >= 2 -> break  // trailing note begins
                ch.isWhitespace() && cjk == 1 -> continue // space after a one-char surname
                sb.isNotEmpty() -> break                // ASCII/digit/punct ends the name
                else -> continue                        // drop a leading non-CJK prefix
            }
        }
        return sb.toString().takeIf { isChineseName(it) }
    }

    /** Add normalized Chinese names, skipping duplicates and anything past
     *  the cap. Returns (added, skipped). */
    @Synchronized
    fun addContacts(ctx: Context, names: List<String>): Pair<Int, Int> {
        val data = load(ctx)
        val have = data.contacts.toMutableList()
        var added = 0
        var skipped = 0
        // Dedupe after normalizing, so two raw names that reduce to the same name count once, not
        // as one skip.
        names.mapNotNull { normalizeContactName(it) }.distinct().forEach { n ->
            if (n in have) { skipped++; return@forEach }
            // Names past the cap are counted as skipped, the same as duplicates.
            if (have.size >= MAX_CONTACTS) { skipped++; return@forEach }
            have.add(n); added++
        }
        if (added > 0) write(ctx, data.copy(contacts = have))
        return added to skipped
    }

    @Synchronized
    fun removeContact(ctx: Context, name: String) {
        val data = load(ctx)
        if (name !in data.contacts) return
        write(ctx, data.copy(contacts = data.contacts - name))
    }

    @Synchronized
    fun clearContacts(ctx: Context) {
        val data = load(ctx)
        if (data.contacts.isEmpty()) return
        write(ctx, data.copy(contacts = emptyList()))
    }

    // Wipe the personal dictionary + replacement rules in one write.
    @Synchronized
    fun clearWordsAndRules(ctx: Context) {
        val data = load(ctx)
        if (data.words.isEmpty() && data.rules.isEmpty()) return
        save(ctx, data.copy(words = emptyList(), rules = emptyList()))
    }

    @Synchronized
    fun removeRule(ctx: Context, from: String) {
        val data = load(ctx)
        save(ctx, data.copy(rules = data.rules.filterNot { it.from == from }))
    }

    // ---- Clear / backup ----
    @Synchronized fun clear(ctx: Context) = save(ctx, DictData())

    /** Rename a contact, keeping its position.
     *  "ok" renamed/no-op, "missing" stale card, "invalid" not a clean Chinese
     *  name (no change), "exists" collides with another contact (no change). */
    @Synchronized
    fun renameContact(ctx: Context, old: String, new: String): String {
        val n = new.trim()
        // An invalid name is rejected before the store is read.
        if (!isChineseName(n)) return "invalid"
        val data = load(ctx)
        val i = data.contacts.indexOf(old)
        if (i < 0) return "missing"
        // The no-op check comes before the collision check, so renaming a contact to itself gives
        // "ok", not "exists".
        if (n == old) return "ok"
        if (n in data.contacts) return "exists"
        val list = data.contacts.toMutableList()
        list[i] = n
        write(ctx, data.copy(contacts = list))
        return "ok"
    }

    /** Backup (v4) of the words with their bucket state and the replacement
     *  rules. Word entries omit fields at their default and store `last` as
     *  whole minutes. */
    @Throws(JSONException::class)
    fun exportJson(ctx: Context): String {
        val data = load(ctx)
        val o = JSONObject().put("v", 4)
        o.put("w", JSONArray().also { a -> data.words.forEach { e ->
            a.put(JSONObject().put("w", e.word).apply {
                if (e.auto) put("a", 1)
                // freq 1 is the default and is omitted. parseBackup reads an absent "f" back as 1.
                if (e.freq != 1) put("f", e.freq)
                // Minutes are truncated: last = 90_000 ms exports as 1 and re-imports as 60_000.
                if (e.last > 0L) put("l", e.last / 60_000L)
            })
        } })
        o.put("r", JSONArray().also { a -> data.rules.forEach { a.put(JSONObject().put("f", it.from).put("t", it.to)) } })
        return o.toString()
    }

    /** Merge a backup: add words and rules that aren't present yet. Returns
     *  the number added. */
    @Synchronized
    fun importJson(ctx: Context, json: String): Int {
        val (words, rules) = parseBackup(json)
        if (words.isEmpty() && rules.isEmpty()) return 0
        val data = load(ctx)
        val haveWords = data.words.mapTo(HashSet()) { it.word }
        // Duplicate words inside the backup are not filtered here. mergeWords folds a repeat into
        // the first copy.
        val newWords = words.filter { it.word !in haveWords }
        val haveFroms = data.rules.mapTo(HashSet()) { it.from }
        // HashSet.add returns false for a from already seen, so rules are first-wins against the
        // store and within the backup.
        val newRules = rules.filter { haveFroms.add(it.from) }.take(max(0, MAX_RULES - data.rules.size))
        if (newWords.isEmpty() && newRules.isEmpty()) return 0
        save(ctx, data.copy(
            words = mergeWords(data.words, emptyList(), newWords),
            rules = data.rules + newRules,
        ))
        return newWords.size + newRules.size
    }

    /** Parses a backup: either a bare array of word entries, or an object
     *  with `w`/`words` and `r`/`rules` arrays. Unparsable input yields two
     *  empty lists. */
    internal fun parseBackup(json: String): Pair<List<DictEntry>, List<ReplaceRule>> {
        // A word entry is either a term string or a compact object
        // {w, a:1?, f?, l?}: `a` absent = manually added, `f` absent = 1,
        // `l` in whole minutes since epoch. The older form
        // {word, auto, freq, last:millis} is read as well.
        fun entry(node: Any?): DictEntry? = when (node) {
            is String -> node.trim().takeIf { it.isNotEmpty() && it.length <= MAX_WORD_LEN }?.let { DictEntry(it) }
            is JSONObject -> {
                // optString returns "" for a missing key, so an empty "w" falls back to the older
                // "word" field.
                val wv = node.optString("w").ifEmpty { node.optString("word") }.trim()
                if (wv.isEmpty() || wv.length > MAX_WORD_LEN) null else DictEntry(
                    word = wv,
                    auto = node.optInt("a", 0) == 1 || node.optBoolean("auto", false),
                    freq = (if (node.has("f")) node.optInt("f", 1)
                        else node.optInt("freq", 1)).coerceAtLeast(1),
                    last = when {
                        // "l" is in minutes: l = 2 becomes 120_000 ms.
                        node.has("l") -> node.optLong("l") * 60_000L
                        else -> node.optLong("last", 0L).coerceAtLeast(0L)
                    },
                )
            }
            else -> null
        }

        val t = json.trim()
        return runCatching {
            when {
                t.startsWith("[") -> {
                    val a = JSONArray(t)
                    // A bare array carries words only and yields no rules.
                    Pair((0 until a.length()).mapNotNull { entry(a.opt(it)) }, emptyList())
                }
                else -> {
                    val o = JSONObject(t)
                    // The short keys win when both forms are present. The "v" field is not read.
                    val wa = o.optJSONArray("w") ?: o.optJSONArray("words")
                    val ra = o.optJSONArray("r") ?: o.optJSONArray("rules")
                    Pair(
                        (0 until (wa?.length() ?: 0)).mapNotNull { entry(wa?.opt(it)) },
                        (0 until (ra?.length() ?: 0)).mapNotNull { i ->
                            val r = ra?.optJSONObject(i) ?: return@mapNotNull null
                            val f = r.optString("f").ifEmpty { r.optString("from") }.trim()
                            val to = r.optString("t").ifEmpty { r.optString("to") }.trim()
                            // A rule whose from equals its to would do nothing and is dropped.
                            if (f.isEmpty() || to.isEmpty() || f == to) null else ReplaceRule(f, to)
                        },
                    )
                }
            }
        }.getOrDefault(Pair(emptyList(), emptyList()))
    }

    /** Apply replacement rules over recognized text. */
    fun applyRules(ctx: Context, text: String): String {
        var out = text
        for (r in load(ctx).rules) {
            // Replacing an empty target would insert the replacement between every character.
            if (r.from.isEmpty()) continue
            // Rules run in stored order, each on the previous output, so a→b then b→c turns "a"
            // into "c". addRule puts the newest rule first.
            out = out.replace(r.from, r.to)
        }
        return out
    }

    // ---- JSON persistence (org.json) ----
    @Throws(JSONException::class)
    private fun parse(raw: String): DictData {
        val o = JSONObject(raw)
        val words = ArrayList<DictEntry>()
        // Entries {word, auto, freq, last}; freq is clamped to at least 1 and
        // last to at least 0 so bad stored values never reach the RANK order.
        o.optJSONArray("words")?.let { a ->
            for (i in 0 until a.length()) {
                val w = a.optJSONObject(i) ?: continue
                val word = w.optString("word")
                if (word.isEmpty()) continue
                words.add(DictEntry(
                    word = word,
                    auto = w.optBoolean("auto", false),
                    freq = w.optInt("freq", 1).coerceAtLeast(1),
                    last = w.optLong("last", 0).coerceAtLeast(0),
                ))
            }
        }
        val rules = ArrayList<ReplaceRule>()
        o.optJSONArray("rules")?.let { a ->
            for (i in 0 until a.length()) {
                val r = a.optJSONObject(i) ?: continue
                val f = r.optString("from"); val t = r.optString("to")
                // An empty from is skipped on load, but an empty to is kept, and such a rule
                // deletes its match.
                if (f.isEmpty()) continue
                rules.add(ReplaceRule(f, t))
            }
        }
        val pending = ArrayList<PendingTerm>()
        o.optJSONArray("pending")?.let { a ->
            for (i in 0 until a.length()) {
                val p = a.optJSONObject(i) ?: continue
                val wd = p.optString("word"); if (wd.isEmpty()) continue
                // A missing count or last reads as 0.
                pending.add(PendingTerm(wd, p.optInt("count"), p.optLong("last")))
            }
        }
        val contacts = ArrayList<String>()
        o.optJSONArray("contacts")?.let { a ->
            for (i in 0 until a.length()) {
                val c = a.optString(i); if (c.isNotEmpty()) contacts.add(c)
            }
        }
        return DictData(words, rules, pending, contacts)
    }

    private fun serialize(d: DictData): String {
        val o = JSONObject()
        o.put("words", JSONArray().also { a -> d.words.forEach { a.put(JSONObject().put("word", it.word).put("auto", it.auto).put("freq", it.freq).put("last", it.last)) } })
        o.put("rules", JSONArray().also { a -> d.rules.forEach { a.put(JSONObject().put("from", it.from).put("to", it.to)) } })
        o.put("pending", JSONArray().also { a -> d.pending.forEach { a.put(JSONObject().put("word", it.word).put("count", it.count).put("last", it.last)) } })
        o.put("contacts", JSONArray().also { a -> d.contacts.forEach { a.put(it) } })
        return o.toString()
    }
}
