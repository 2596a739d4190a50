/*
 * Redeems the code held in the state on the IO dispatcher, refreshes the entitlement, clears the
 * input and returns a status message.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.CardsClient
import com.sellatro.app.store.Entitlement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 兑换一张卡（调 CardsClient.redeem → refresh）。 */
suspend fun redeemCard(ctx: Context, token: String, redeemCode: MutableState<String>): String {
    val r = withContext(Dispatchers.IO) { CardsClient.redeem(redeemCode.value, token) }
    // runCatching swallows refresh failures, so a successful redeem still reports success.
    withContext(Dispatchers.IO) { runCatching { Entitlement.refresh(ctx, token) } }
    redeemCode.value = ""
    return "已激活 ${r.grantDays} 天 ${r.tier.uppercase()}"
}
