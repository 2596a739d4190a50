/*
 * Runs the LAN pairing request for one code and wraps any thrown exception in a failed Result, so
 * the caller receives it instead of the exception propagating.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.LanPairPlan
import com.sellatro.app.store.LanSender
import kotlinx.coroutines.CoroutineScope

internal class PairTicketTask(
    private val ctx: Context,
    private val code: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<LanPairPlan.Resolution> {
        return runCatching {
            LanSender.pairTicket(ctx, code)
        }
    }
}
