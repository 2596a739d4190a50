/*
 * Reads the rank model's shadow stats once and returns their summary, a newline, then their
 * context summary.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.RankModelStore

suspend fun shadowStatsSummary(ctx: Context): String {
    val s = RankModelStore.shadowStats(ctx)
    return s.summary() + "\n" + s.contextSummary()
}
