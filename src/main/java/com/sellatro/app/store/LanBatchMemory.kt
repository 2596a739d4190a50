package com.sellatro.app.store

import java.util.HashMap

/**
 * In-memory trust window for the "allow this batch" convenience.  Decisions
 * per sender expire [BATCH_WINDOW_MS] after they were last used.
 *
 * [confirm] drives the confirm flow.
 *   - recall hit → return cached decision (no prompt).
 *   - TIMEOUT → NOT cached, so the next file re-prompts.
 *   - ACCEPT / DECLINE → cached for [BATCH_WINDOW_MS].
 *
 * [received] bumps expiry on an ACCEPT entry to now+BATCH_WINDOW.
 * DECLINE entries never bump.
 *
 * Pure Kotlin, no Android deps.  Callers inject [ask], which is only called
 * when nothing is cached.
 */
class LanBatchMemory {

    enum class Decision { ACCEPT, DECLINE }

    private data class Entry(val decision: Decision, val expiresAtMs: Long)

    private val map = HashMap<String, Entry>()

    /** Cached decision if non-expired; null if absent or aged out.  Expired
     *  entries are removed as a side-effect. */
    @Synchronized fun recall(from: String, nowMs: Long): Decision? {
        val e = map[from] ?: return null
        /**
         * Expiry is inclusive: remembered at 0 means expiresAtMs is 120_000, and a recall at
         * exactly 120_000 misses.
         */
        if (e.expiresAtMs <= nowMs) {
            map.remove(from)
            return null
        }
        // Hit — reading also slides the expiry forward.
        map[from] = e.copy(expiresAtMs = nowMs + BATCH_WINDOW_MS)
        /**
         * The slide applies to DECLINE hits as well, so a sender that keeps retrying keeps its
         * DECLINE cached.
         */
        return e.decision
    }

    /** Insert / refresh a decision when a prompt returns a real answer.
     *  TIMEOUT is not cached. */
    @Synchronized fun remember(from: String, confirm: LanConnection.Confirm, nowMs: Long) {
        val d = when (confirm) {
            LanConnection.Confirm.ACCEPT -> Decision.ACCEPT
            LanConnection.Confirm.DECLINE -> Decision.DECLINE
            // Nothing is written, so the next confirm finds no entry and asks again.
            LanConnection.Confirm.TIMEOUT -> return
        }
        map[from] = Entry(d, nowMs + BATCH_WINDOW_MS)
    }

    /** A file just finished from [from].  If there's a live ACCEPT
     *  entry for it, slide its expiry forward by another BATCH_WINDOW.
     *  No-op on missing / already-expired / non-ACCEPT entries. */
    @Synchronized fun received(from: String, nowMs: Long) {
        val e = map[from] ?: return
        // Expired entries stay in the map here; only recall removes them.
        if (e.decision != Decision.ACCEPT || e.expiresAtMs <= nowMs) return
        map[from] = e.copy(expiresAtMs = nowMs + BATCH_WINDOW_MS)
    }

    /** Resolve the decision for [from]: return the cached one if live,
     *  otherwise ask, remember (unless TIMEOUT), return. */
    fun confirm(
        from: String,
        nowMs: () -> Long,
        ask: () -> LanConnection.Confirm,
    ): LanConnection.Confirm {
        // Not synchronized, so ask() runs outside the lock; two concurrent misses for one sender
        // both prompt and the later remember wins.
        when (recall(from, nowMs())) {
            Decision.ACCEPT -> return LanConnection.Confirm.ACCEPT
            Decision.DECLINE -> return LanConnection.Confirm.DECLINE
            null -> Unit
        }
        val d = ask()
        // The clock is read again after ask(), so the window starts at the answer: asked at 0 and
        // answered at 30_000 means it expires at 150_000.
        remember(from, d, nowMs())
        return d
    }

    companion object {
        /** Idle timeout of a cached decision. */
        const val BATCH_WINDOW_MS = 120_000L
    }
}
