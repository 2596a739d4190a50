/*
 * Shows the current entitlement tier as a row value, appending the remaining days for pro or ultra
 * when a stored expiry time exists.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.runtime.Composable
import com.sellatro.app.store.Entitlement
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

/** 当前权益状态区。 */
@Composable
fun ColumnScope.CardWalletEntitlementSection(ctx: Context, tier: String) {
    val expiresMs = Entitlement.expiresAtMs(ctx)
    // Days round up and never drop below zero, so 1.5 days left shows 2 and a past expiry shows 0;
    // a null expiry leaves daysLeft null.
    val daysLeft = expiresMs?.let { ((it - System.currentTimeMillis()) / 86_400_000.0).let { d -> kotlin.math.ceil(d).toInt().coerceAtLeast(0) } }
    // Any tier other than free, pro or ultra shows a dash.
    NestedListRow(icon = Icons.Outlined.AccountCircle, title = "当前权益", value = {
        val label = when (tier) {
            "free" -> "免费"
            "pro", "ultra" -> tier.uppercase() + (if (daysLeft != null) " 剩${daysLeft}天" else "")
            else -> "—"
        }
        AppleLabel(label, color = DS.secondaryLabel, font = DSFont.row)
    })
}
