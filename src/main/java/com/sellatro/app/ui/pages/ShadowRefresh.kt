/*
 * Resets the personal rank trainer, then writes the reloaded trained step count and
 * shadow-evaluation text into the caller's state holders. refresh suspends, so it needs a
 * coroutine to call it.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.PersonalRankTrainer
import com.sellatro.app.store.RankModelStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShadowRefresh(
    private val ctx: Context,
    private var rankSteps: MutableIntState,
    private var shadow: MutableState<String>,
) {
    /** Reset the personal rank trainer, then reload the trained steps and the shadow‑evaluation summary. */
    suspend fun refresh() {
        // The reset finishes before either read, so both reads see the state after the reset.
        withContext(Dispatchers.IO) {
            PersonalRankTrainer.reset(ctx)
        }
        rankSteps.intValue =
            withContext(Dispatchers.IO) { RankModelStore.trainedSteps(ctx) }
        shadow.value = withContext(Dispatchers.IO) {
            val st = RankModelStore.shadowStats(ctx)
            // The two summaries are joined with a newline to form one string.
            st.summary() + "\n" + st.contextSummary()
        }
    }
}
