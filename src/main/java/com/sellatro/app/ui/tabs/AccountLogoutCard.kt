/*
 * Shows a centered, semibold, danger-colored logout label across the card's full width, inside a
 * DSCard for a lazy list item. A tap calls AccountStore.logout, then TrialNotice.update with
 * false, then onLoggedOut, all with the same context.
 */
package com.sellatro.app.ui.tabs

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.TrialNotice
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

@Composable
fun LazyItemScope.AccountLogoutCard(layoutScale: Float, context: Context, onLoggedOut: () -> Unit) {
    DSCard(Modifier, 0.dp, layoutScale = layoutScale) {
        AppleLabel("退出登录", Modifier
            .fillMaxWidth()
            .clickable {
            AccountStore.logout(context)
            TrialNotice.update(context, false)
            // This callback runs last, only after both store calls return.
            onLoggedOut()
        }.padding(vertical = 17.dp), color = DS.danger, font = DSFont.row, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}
