/*
 * Wraps the transfer-history cleanup as a suspend callable bound to one Context.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.TransferHistory

internal class AirDropInboxCleanupTask(
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        TransferHistory.cleanup(ctx)
    }
}
