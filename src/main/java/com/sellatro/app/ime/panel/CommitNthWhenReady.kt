/*
 * After calc finishes, commits candidate n only if buffer still equals want and candidates are
 * current; an out-of-range n does nothing.
 */
package com.sellatro.app.ime.panel

import kotlinx.coroutines.Job

internal suspend fun commitNthWhenReady(calc: Job?, state: PinyinState, want: String, n: Int) {
    calc?.join()
    if (state.buffer == want && state.candidatesRevision == state.revision) {
        state.candidates.getOrNull(n)?.let(state::commit)
    }
}
