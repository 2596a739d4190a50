/*
 * Shows the user's membership cards and lets them redeem a code, activate a card, collapse it from
 * the list, or give up its remaining membership time. CardWalletPage keeps all page state in
 * remembered Compose state. refresh loads the list from CardsClient on the IO dispatcher.
 * runAction wraps every change so that only one runs at a time, shows the text it returns or its
 * error, and reloads the list on success. MembershipCard draws one card and reports taps through
 * callbacks. A surrender or collapse tap only sets a candidate card, which opens a confirmation
 * dialog whose confirm button then goes through runAction. The shared busy flag disables the
 * redeem button and the card rows while an action runs.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.ApiException
import com.sellatro.app.store.CardSummary
import com.sellatro.app.store.CardsClient
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.components.MembershipTierIcon
import com.sellatro.app.ui.components.rememberEntitlementTier
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Page entry point; onBack is passed straight to PageScaffold. Every mutation below reads the same
 * token and funnels through runAction, so the busy, message and cards state stay consistent across
 * redeem, activate, collapse and surrender.
 */
@Composable
fun CardWalletPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var cards by remember { mutableStateOf<List<CardSummary>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var redeemCode by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageIsError by remember { mutableStateOf(false) }
    var deleteCandidate by remember { mutableStateOf<CardSummary?>(null) }
    var surrenderCandidate by remember { mutableStateOf<CardSummary?>(null) }
    // Read once while the page stays in composition, since remember has no keys. An empty token
    // makes refresh skip the network, so the empty-list hint is shown.
    val token = remember { AccountStore.token(ctx) }
    val tier = rememberEntitlementTier()

    // Loads the card list. loading is cleared on both outcomes, before the result is handled. A
    // failed load keeps whatever cards were already shown and turns the error into a red message.
    suspend fun refresh() {
        if (token.isEmpty()) { loading = false; return }
        // runCatching sits inside withContext, so an exception thrown by list comes back as a
        // failed Result instead of escaping the coroutine.
        val result = withContext(Dispatchers.IO) { runCatching { CardsClient.list(token) } }
        loading = false
        result
            .onSuccess { cards = it }
            .onFailure {
                message = it.userMessage()
                messageIsError = true
            }
    }

    // busy is set synchronously before launch, so a second tap in the same frame is rejected by
    // the guard. The string the action returns becomes a normal message. Only a successful action
    // reloads the list.
    fun runAction(action: suspend () -> String) {
        if (busy) return
        busy = true
        scope.launch {
            val result = runCatching { action() }
            // busy is cleared before the reload, so the buttons re-enable while refresh is still
            // fetching.
            busy = false
            result
                .onSuccess {
                    message = it
                    messageIsError = false
                    // loading is not set back to true here, so the old list stays visible until
                    // the new one replaces it.
                    refresh()
                }
                .onFailure {
                    message = it.userMessage()
                    messageIsError = true
                }
        }
    }

    // Keyed on Unit, so the initial load runs once when the page enters composition.
    LaunchedEffect(Unit) { refresh() }

    PageScaffold("卡包", onBack) {
        DSCard(padding = 0.dp) { CardWalletEntitlementSection(ctx, tier) }
        DSCard(modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = DSSpace.md)) {
            Text("兑换", color = DS.secondaryLabel, fontSize = DSFont.caption)
            Spacer(Modifier.height(DSSpace.md))
            OutlinedTextField(
                value = redeemCode, onValueChange = { redeemCode = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("卡密", color = DS.secondaryLabel, fontSize = DSFont.caption) },
                singleLine = true
            )
            Spacer(Modifier.height(DSSpace.md))
            TextButton(
                onClick = {
                    runAction {
                        // The code is trimmed before sending. It is cleared only after redeem
                        // returns, so a failed redeem keeps the typed code for editing. Example:
                        // tier "pro" with grantDays 30 gives "兑换成功：PRO +30天". Locale.ROOT keeps
                        // the uppercasing independent of the device language.
                        val summary = withContext(Dispatchers.IO) { CardsClient.redeem(redeemCode.trim(), token) }
                        redeemCode = ""
                        "兑换成功：${summary.tier.uppercase(Locale.ROOT)} +${summary.grantDays}天"
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("兑换卡密")
            }
        }
        // The message stays until the next action or load result replaces it.
        message?.let { msg ->
            Text(
                msg, color = if (messageIsError) DS.danger else DS.secondaryLabel, fontSize = DSFont.caption,
                modifier = Modifier.padding(horizontal = DSSpace.lg)
            )
        }
        Text("我的卡包", color = DS.secondaryLabel, fontSize = DSFont.caption, fontWeight = FontWeight.Medium,
            letterSpacing = 0.4.sp, modifier = Modifier.padding(horizontal = DSSpace.lg))
        // loading is checked first so the empty hint does not flash before the first load
        // finishes. An empty list also covers a failed load and a missing token.
        when {
            loading -> Text("加载中…", color = DS.secondaryLabel, fontSize = DSFont.caption, modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = DSSpace.md))
            cards.isEmpty() -> Text("兑换卡密后，会员卡会出现在这里", color = DS.secondaryLabel, fontSize = DSFont.caption, modifier = Modifier.padding(DSSpace.md))
            else -> cards.forEach { card ->
                MembershipCard(
                    card = card,
                    busy = busy,
                    onActivate = { runAction { ActivateCardAction(card, token, ctx)() } },
                    onDelete = { deleteCandidate = card },
                    onSurrender = { surrenderCandidate = card },
                )
            }
        }
        Spacer(Modifier.height(DSSpace.lg))
    }
    // Confirming clears the candidate first, so the dialog closes at once. If an action is already
    // running, runAction returns and this tap is dropped without a message. The value returned by
    // surrenderCard is interpolated into the success text.
    surrenderCandidate?.let { card ->
        AlertDialog(
            onDismissRequest = { surrenderCandidate = null },
            confirmButton = {
                TextButton(onClick = {
                    surrenderCandidate = null
                    runAction { "已放弃 ${withContext(Dispatchers.IO) { surrenderCard(card, token) }} 天会员" }
                }) { Text("确认放弃") }
            },
            dismissButton = {
                TextButton(onClick = { surrenderCandidate = null }) { Text("取消") }
            },
            title = { Text("放弃这张卡的会员？") },
            text = {
                AppleLabel(
                    "这会立刻失去这张卡带来的剩余 ${card.tier.uppercase(Locale.ROOT)} 会员时长，且无法恢复。\n\n只想把卡片从列表里收起来的话，请用「收起」——那个不会影响你的会员。",
                    color = DS.secondaryLabel, fontSize = DSFont.caption,
                )
            },
            containerColor = DS.cardBG,
        )
    }
    // Same flow as the surrender dialog, but it runs the collapse action. The dialog text states
    // that membership time is unaffected.
    deleteCandidate?.let { card ->
        AlertDialog(
            onDismissRequest = { deleteCandidate = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteCandidate = null
                    runAction { CollapseCardAction(card, token)() }
                }) { Text("收起") }
            },
            dismissButton = {
                TextButton(onClick = { deleteCandidate = null }) { Text("取消") }
            },
            title = { Text("收起当前卡片？") },
            text = { Text("这只会把未使用的兑换卡从列表里收起，不影响你的会员时长。") },
            containerColor = DS.cardBG,
        )
    }
}

/**
 * Stateless card view. onSurrender defaults to a no-op for callers that do not offer surrender.
 * Only tier "ultra" gets the blue ULTRA styling; any other tier string renders as PRO with the red
 * gradient. Only status "activated" counts as activated; every other value is shown as pending.
 */
@Composable
internal fun MembershipCard(
    card: CardSummary,
    busy: Boolean,
    onActivate: () -> Unit,
    onDelete: () -> Unit,
    onSurrender: () -> Unit = {},
) {
    val ultra = card.tier == "ultra"
    val activated = card.status == "activated"
    val tierName = if (ultra) "ULTRA" else "PRO"
    val gradient = Brush.linearGradient(
        if (ultra) listOf(Color(0xFF0D1738), Color(0xFF1F336B))
        else listOf(Color(0xFF260D12), Color(0xFF701F29))
    )
    DSCard(padding = 0.dp) {
        Box(
            modifier = Modifier
                .padding(DSSpace.md)
                .fillMaxWidth()
                .height(180.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(gradient)
        ) {
            // Draws three ring outlines centered 20dp in from the right edge and 18dp below the
            // bottom, so only arcs show inside the clipped box. Diameters are 150, 196 and 242dp,
            // so the radii are 75, 98 and 121dp.
            Canvas(Modifier.matchParentSize()) {
                repeat(3) { i ->
                    val r = (150 + i * 46).dp.toPx() / 2
                    val cx = size.width - 20.dp.toPx()
                    val cy = size.height + 18.dp.toPx()
                    drawCircle(
                        color = Color.White.copy(alpha = 0.07f), radius = r, center = Offset(cx, cy),
                        style = Stroke(width = 1.dp.toPx())
                    )
                }
            }
            Column(
                modifier = Modifier.matchParentSize().padding(16.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Box(
                        Modifier
                            .size(width = 3.dp, height = 16.dp)
                            .background(if (ultra) Color(0xFF8CADFF) else DS.accent, RoundedCornerShape(1.5.dp))
                    )
                    AppleLabel(
                        "流声",
                        color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                    AppleLabel(
                        "$tierName 会员",
                        color = Color.White.copy(alpha = 0.65f), fontSize = 11.sp, letterSpacing = 2.sp,
                        modifier = Modifier.padding(start = 8.dp, top = 3.dp)
                    )
                    // The weighted spacer pushes the days badge to the right edge of the header
                    // row.
                    Box(Modifier.weight(1f))
                    Column(horizontalAlignment = Alignment.End) {
                        AppleLabel(
                            "+${card.grantDays} 天",
                            color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                            modifier = Modifier
                                .background(Color.White.copy(alpha = 0.16f), RoundedCornerShape(50))
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                        AppleLabel(
                            "有 效 期",
                            color = Color.White.copy(alpha = 0.45f), fontSize = 8.sp, letterSpacing = 2.sp,
                            modifier = Modifier.padding(top = 3.dp)
                        )
                    }
                }
                // This spacer and the one after the subtitle take equal weight, so the tier name
                // block sits centered in the space between the header and footer rows.
                Box(Modifier.weight(1f))
                AppleLabel(tierName, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 26.sp, letterSpacing = 6.sp)
                AppleLabel(
                    "PREMIUM MEMBER",
                    color = Color.White.copy(alpha = 0.5f), fontSize = 9.sp, letterSpacing = 3.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
                Box(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppleIcon(
                        if (activated) Icons.Outlined.CheckCircle else Icons.Outlined.Schedule,
                        null,
                        Modifier.size(12.dp),
                        Color.White.copy(alpha = 0.8f)
                    )
                    AppleLabel(
                        if (activated) "已激活" else "待使用",
                        color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp
                    )
                    Box(Modifier.weight(1f))
                    MembershipTierIcon(card.tier, true, 24.dp)
                }
            }
        }
        // Only unused cards can be activated. While busy, null is passed instead of the callback,
        // and every unused card shows the spinner, not just the one being acted on.
        if (!activated) {
            DSDivider(DSSpace.lg)
            NestedListRow(
                icon = Icons.Outlined.CheckCircle,
                title = "使用这张卡（+${card.grantDays} 天）",
                onClick = onActivate.takeIf { !busy },
                trailing = { if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp) },
            )
        }
        // 所有卡片都可收起,不影响会员
        DSDivider(DSSpace.lg)
        // Shown for every card whatever its status; tapping it only sets the candidate that opens
        // the collapse dialog.
        NestedListRow(icon = Icons.Outlined.DeleteOutline, title = "收起当前卡片", onClick = onDelete.takeIf { !busy }, tint = DS.danger)
        if (activated) {
            // 只有已激活的卡才能放弃会员时长,会先弹确认框。
            DSDivider(DSSpace.lg)
            // Tapping only sets the candidate; the surrender itself happens after the dialog is
            // confirmed.
            NestedListRow(icon = Icons.Outlined.DeleteOutline, title = "放弃这张卡的会员", onClick = onSurrender.takeIf { !busy }, tint = DS.secondaryLabel)
        }
    }
}
