/*
 * Activates a card on the server with the given token, then refreshes the entitlement, and returns
 * a message with the granted days. Both calls run on the IO dispatcher, one after the other. An
 * activation failure propagates to the caller, so no refresh happens; a refresh failure is
 * swallowed by runCatching.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.CardSummary
import com.sellatro.app.store.CardsClient
import com.sellatro.app.store.Entitlement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
// 动作：激活
// ---------------------------------------------------------------------------

internal class ActivateCardAction(
    private val card: CardSummary,
    private val token: String,
    private val ctx: Context,
) {
    suspend operator fun invoke(): String {
        val resp = withContext(Dispatchers.IO) {
            CardsClient.activate(card.id, token)
        }
        // 刷新权益，失败忽略
        withContext(Dispatchers.IO) {
            runCatching { Entitlement.refresh(ctx, token) }
        }
        // grantDays from the activation response goes into the text, e.g. 30 gives "已激活 30 天".
        return "已激活 ${resp.grantDays} 天"
    }
}
