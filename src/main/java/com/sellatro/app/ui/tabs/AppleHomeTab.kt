/*
 * Lays out the home tab as one LazyColumn: a header, a card of two usage stats, an optional
 * desktop promo card, and a card of navigation rows whose taps go straight to the caller's
 * callbacks. The account, the usage values and the dismissed flag are read once through remember,
 * so later store changes only show after the tab re-enters composition. Only desktopDismissed is
 * observable state here; it is handed to DesktopCardItem, and the promo item is left out whenever
 * its value is true. DesktopCard sends its request on Dispatchers.IO and reports the result with a
 * Toast once back on the scope's dispatcher.
 */
package com.sellatro.app.ui.tabs

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.HomePrefs
import com.sellatro.app.store.UsageStats
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.components.DSRow
import com.sellatro.app.ui.components.DevicesArt
import com.sellatro.app.ui.components.PageHeader
import com.sellatro.app.ui.components.StatCell
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 首页：累计用量、电脑版卡片、使用技巧 / 键盘设置 / 绑定邮箱 / 邀请好友入口。 */
@Composable
fun AppleHomeTab(
    onOpenTips: () -> Unit,
    onOpenKeyboard: () -> Unit,
    onBindEmail: () -> Unit,
    onViewInviteMe: () -> Unit,
) {
    val ctx = LocalContext.current
    // remember with no keys reads the account once, so an email bound elsewhere does not hide the
    // bind-email row until this composable is created again.
    val account = remember { AccountStore.get(ctx) }
    // Seeded from the stored preference; DesktopCardItem receives this same state object, so
    // setting its value to true recomposes the tab and drops the promo item.
    val desktopDismissed = remember { mutableStateOf(HomePrefs.desktopCardDismissed(ctx)) }
    // Each usage value exposes first and second, which go unchanged into StatCell's second and
    // third arguments.
    val time = remember { UsageStats.totalTimeValue(ctx) }
    val chars = remember { UsageStats.charsValue(ctx) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { PageHeader("首页") }
        item {
            DSCard {
                Row(horizontalArrangement = Arrangement.spacedBy(DSSpace.md)) {
                    // weight(1f) on both cells splits the row width left after the md spacing
                    // equally between them.
                    StatCell(Icons.Outlined.Timer, time.first, time.second, "累计说话", Modifier.weight(1f))
                    StatCell(Icons.Outlined.Bolt, chars.first, chars.second, "累计字数", Modifier.weight(1f))
                }
            }
        }
        // invoke() is called on the value DesktopCardItem(ctx, desktopDismissed) returns, used as
        // the receiver through with; the item exists only while the flag is false.
        if (!desktopDismissed.value) item { with(DesktopCardItem(ctx, desktopDismissed)) { invoke() } }
        item {
            DSCard(padding = 0.dp) {
                DSRow(Icons.Outlined.Lightbulb, "使用技巧", onClick = onOpenTips)
                DSDivider(52.dp)
                DSRow(Icons.Outlined.Keyboard, "键盘与设置", onClick = onOpenKeyboard)
                // The bind-email row brings its own divider, so dividers stay between rows only:
                // with an email the card has three rows and two dividers, without one four rows
                // and three dividers.
                if (account.email.isEmpty()) {
                    DSDivider(52.dp)
                    DSRow(Icons.Outlined.Email, "绑定邮箱", onClick = onBindEmail)
                }
                DSDivider(52.dp)
                DSRow(Icons.Outlined.CardGiftcard, "邀请好友", onClick = onViewInviteMe)
            }
        }
    }
}

/** 电脑版推广卡：把下载链接发到账号邮箱；可关闭（关闭状态由 [DesktopCardItem] 持久化）。 */
@Composable
internal fun DesktopCard(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // The scope is tied to this composable, so a send still in flight is cancelled if the card
    // leaves composition, for example after it is dismissed.
    val scope = rememberCoroutineScope()
    DSCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppleLabel("电脑上也能说话打字", Modifier.weight(1f), DS.label, DSFont.row, fontWeight = FontWeight.SemiBold)
            AppleIcon(Icons.Outlined.Close, "关闭", Modifier.size(20.dp).clickable(onClick = onDismiss), DS.tertiaryLabel)
        }
        DevicesArt(Modifier.fillMaxWidth().height(120.dp))
        Column(Modifier.fillMaxWidth().padding(top = DSSpace.sm)) {
            AppleLabel(
                "发送下载链接到邮箱",
                Modifier.clickable {
                    scope.launch {
                        // The token is read inside the IO block too, and runCatching turns a
                        // failed send into a failed Result instead of an exception reaching the
                        // click handler.
                        val r = withContext(Dispatchers.IO) { runCatching { AuthClient.sendDesktopLink(AccountStore.token(ctx)) } }
                        // On success an empty returned string is replaced by the generic 你的邮箱; on
                        // failure the exception message is shown, or a default text when it is
                        // null.
                        val msg = r.fold({ "已发送到 ${it.ifEmpty { "你的邮箱" }}" }, { it.message ?: "发送失败，请稍后再试" })
                        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                    }
                }.padding(vertical = DSSpace.sm),
                DS.accent, DSFont.row,
            )
        }
    }
}
