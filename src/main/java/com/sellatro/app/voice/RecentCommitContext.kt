package com.sellatro.app.voice

import kotlin.collections.ArrayDeque

// Rolling window of the text recently committed to the focused app, tagged per package.
object RecentCommitContext {
    private const val KEEP = 8                 // history kept in total, across all packages
    private const val MAX_UPLOAD = 4           // most-recent lines returned by recent()
    private const val WINDOW_MS = 10 * 60_000L // 10 min: older entries are ignored
    private const val MAX_CHARS = 400          // per-entry cap

    // Oldest -> newest, across packages (each entry records its own package).
    private class Entry(val bundle: String, val text: String, var at: Long)

    private val entries = ArrayDeque<Entry>()

    @Synchronized
    fun push(bundle: String, text: String, now: Long = System.currentTimeMillis()) {
        /**
         * Whitespace-only text becomes empty here and is dropped.
         */
        val t = text.trim().take(MAX_CHARS)
        if (t.isEmpty()) return
        val last = entries.lastOrNull()
        /**
         * Only the newest entry is compared, so text repeated after a different commit is stored
         * again.
         */
        if (last != null && last.bundle == bundle && last.text == t) {
            last.at = now  // same text again in this app: just refresh its timestamp
            return
        }
        entries.addLast(Entry(bundle, t, now))
        /**
         * The cap of eight spans all packages, so commits in one app can push another app's lines
         * out.
         */
        while (entries.size > KEEP) entries.removeFirst()
    }

    @Synchronized
    fun recent(bundle: String, now: Long = System.currentTimeMillis()): List<String> =
        entries.filter { it.bundle == bundle && now - it.at <= WINDOW_MS }
            .takeLast(MAX_UPLOAD).map { it.text }

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
