/*
 * Runs when its DisposableEffect leaves composition: it resets ReferralClient.homeCheckedAt to 0,
 * then refreshes the entitlement from the account using the held context.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.sellatro.app.store.Entitlement
import com.sellatro.app.store.ReferralClient

/** 离开页面：清空首页检查时间，并刷新账户权益。 */
internal class InvitePageDispose(
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() {
        ReferralClient.homeCheckedAt = 0L
        Entitlement.refreshFromAccount(ctx)
    }
}
