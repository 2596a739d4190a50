/*
 * Waits for a pending candidate calculation, then replays a saved batch of number keys only if
 * every part of the state still matches what the batch captured.
 */
package com.sellatro.app.ime.panel

import kotlinx.coroutines.Job

internal suspend fun awaitFreshNumberCommit(
    calculation: Job?,
    state: PinyinState,
    batch: PinyinState.PendingNumberBatch,
) {
    try {
        calculation?.join()
        val ready = state.revision == batch.request &&
            state.buffer == batch.code &&
            state.candidatesRevision == batch.request &&
            state.keyboardPage == batch.page &&
            state.englishMode == batch.english &&
            state.t9 == batch.nine &&
            batch.host != null &&
            state.stableT9HostAnchor() == batch.host
        if (ready) {
            state.pendingNumberBatch = null
            batch.chars.toList().forEach { state.onNumberKey(it) }
        }
    } finally {
        // Runs even when join throws or is cancelled, but clears only this batch, so a newer batch
        // stored meanwhile survives.
        if (state.pendingNumberBatch === batch) state.pendingNumberBatch = null
    }
}
