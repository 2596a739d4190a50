/*
 * Renders the membership upgrade screen in Compose. The entitlement tier string is mapped to a
 * Tier, which drives a status banner and the enabled state of one plan card each for PRO and
 * ULTRA. A yearly/monthly picker keeps its choice in remembered local state, and choosing monthly
 * adds a hint line. Each card's buy button calls buy, which opens the external purchase page in a
 * browser with the chosen tier as a query parameter. Weekly character limits come from UsageStats:
 * fixed per-tier figures for the plan text, and a context-based figure for the banner.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.sellatro.app.store.UsageStats
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.components.MembershipBadge
import com.sellatro.app.ui.components.MembershipTierIcon
import com.sellatro.app.ui.components.rememberEntitlementTier
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

// 升级方案页：当前会员横幅、周期切换、PRO / ULTRA 套餐卡；
//   PRO/ULTRA：购买按钮跳官网购卡页

private const val BUY_URL = "https://www.shop.example/gift-card.html"

/**
 * These are read once, when the file's top-level properties are initialised, and are only used in
 * the PRO card's benefit text. The banner instead asks UsageStats for a context-dependent limit on
 * each composition.
 */
private val FREE_WEEK_CHARS: Int = UsageStats.weeklyCharLimit("free")
private val PRO_WEEK_CHARS:  Int = UsageStats.weeklyCharLimit("pro")

@Composable
fun UpgradePage(onBack: () -> Unit, onOpenCardWallet: () -> Unit = {}) {
    val ctx = LocalContext.current
    // The period defaults to yearly and survives recomposition through remember. It is reset when
    // the page leaves composition.
    var period by remember { mutableStateOf(Period.YEARLY) }
    val tierStr = rememberEntitlementTier()
    // Any tier string other than the three known keys, such as an unsynced or unexpected value,
    // becomes null. A null tier shows the pending-sync caption instead of a banner, and it leaves
    // both cards buyable.
    val currentTier = when (tierStr) { "pro" -> Tier.PRO; "free" -> Tier.FREE; "ultra" -> Tier.ULTRA; else -> null }

    PageScaffold("升级会员", onBack) {
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(top = DSSpace.md, bottom = DSSpace.section),
            verticalArrangement = Arrangement.spacedBy(DSSpace.lg)
        ) {
            if (currentTier != null) CurrentTierBanner(currentTier)
            else AppleLabel("会员状态待同步", color = DS.secondaryLabel, font = DSFont.caption)
            PeriodPicker(selected = period, onSelect = { period = it })
            // The monthly choice only adds this explanatory caption. Purchases still go through
            // the yearly card flow described in the footer.
            if (period == Period.MONTHLY) {
                AppleLabel("月付方案请在官网查看；当前升级入口购买年卡。", color = DS.secondaryLabel, font = DSFont.caption,
                    modifier = Modifier.padding(horizontal = DSSpace.page))
            }
            // The PRO card is marked outranked when the user already has ULTRA, so its button is
            // disabled. For example, currentTier == ULTRA gives isCurrent=false and
            // outranked=true, so canBuy is false.
            PlanCard(
                tier = Tier.PRO, period = period,
                isCurrent = currentTier == Tier.PRO,
                outranked = currentTier == Tier.ULTRA,
                onBuy = { buy(onOpenCardWallet, ctx, Tier.PRO) }
            )
            // The ULTRA card is never outranked, so it is disabled only when ULTRA is already the
            // current tier.
            PlanCard(
                tier = Tier.ULTRA, period = period,
                isCurrent = currentTier == Tier.ULTRA,
                outranked = false,
                onBuy = { buy(onOpenCardWallet, ctx, Tier.ULTRA) }
            )
            AppleLabel(
                "升级会打开示例官网购买年卡，具体价格与权益以官网结算页为准；付款后回到 App 自动刷新会员。",
                color = DS.secondaryLabel, font = DSFont.caption,
                modifier = Modifier.padding(horizontal = DSSpace.page)
            )
        }
    }
}

/**
 * Every tier other than ULTRA maps to the "pro" query value. For example, Tier.ULTRA opens the buy
 * URL with ?buy=ultra. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
 * an Activity.
 */
private fun buy(@Suppress("UNUSED_PARAMETER") onOpenCardWallet: () -> Unit, ctx: Context, tier: Tier) {
    val tierQuery = if (tier == Tier.ULTRA) "ultra" else "pro"
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$BUY_URL?buy=$tierQuery")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

// MARK: 当前会员横幅
@Composable
private fun CurrentTierBanner(tier: Tier) {
    val ctx = LocalContext.current
    // The limit is computed even for ULTRA, but only the FREE and PRO text uses it.
    val weekly = UsageStats.effectiveWeeklyLimit(ctx, tier.key)
    DSCard(padding = DSSpace.lg) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DSSpace.md)) {
            MembershipBadge(tier.key)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                AppleLabel("当前 ${tier.label}", color = DS.label, font = DSFont.row, weight = FontWeight.SemiBold)
                // This when has no else branch, so it must cover every Tier value. Adding a tier
                // makes it fail to compile until a subtitle is added here.
                val sub = when (tier) {
                    Tier.FREE, Tier.PRO -> "每周 $weekly 字说写额度"
                    Tier.ULTRA -> "说写字数不限量"
                }
                AppleLabel(sub, color = DS.secondaryLabel, font = DSFont.caption)
            }
        }
    }
}

// MARK: 周期切换
@Composable
private fun PeriodPicker(selected: Period, onSelect: (Period) -> Unit) {
    // The outer pill has a 9dp radius and 2dp inner padding. The selected segment therefore uses 9
    // − 2 = 7dp, which keeps its corners concentric with the track.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = DSSpace.page)
            .clip(RoundedCornerShape(9.dp)).background(DS.chipBG).padding(2.dp),
        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Segments follow the declaration order of Period's entries. Each one gets weight 1f, so
        // two entries split the width evenly. Only the selected segment gets the card background
        // and semibold text.
        Period.entries.forEach { p ->
            val on = p == selected
            Box(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (on) DS.cardBG else Color.Transparent)
                    .clickable { onSelect(p) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center
            ) {
                AppleLabel(p.label, color = DS.label, font = DSFont.content,
                    weight = if (on) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}

// MARK: 套餐卡
//   - 价格以官网为准，App 内只显示引导文案，不做定价。
@Composable
private fun PlanCard(
    tier: Tier, period: Period, isCurrent: Boolean, outranked: Boolean,
    onBuy: () -> Unit
) {
    // This accent colour is shared by the check icons and by the buy button background whenever
    // the button is enabled.
    val badge = Color(if (tier == Tier.ULTRA) 0xFF8CADFF else 0xFFFFC759)
    val grad = if (tier == Tier.ULTRA)
        Brush.linearGradient(listOf(Color(0xFF0D1738), Color(0xFF1F336B)))
    else
        Brush.linearGradient(listOf(Color(0xFF260D12), Color(0xFF701F29)))
    // The price is never computed in the app. The card always shows this fixed label, and the
    // checkout page decides the actual price.
    val priceLabel = "官网实时价"
    val benefits = if (tier == Tier.ULTRA) listOf(
        "说写字数不限量，不再按周计",
        "包含 PRO 的全部权益",
        "优先响应，高峰期不排队"
    ) else listOf(
        "每周 ${PRO_WEEK_CHARS} 字说写额度（免费版 ${FREE_WEEK_CHARS} 字）",
        "AI 润色、翻译输入与快捷指令全部可用",
        "优先响应，高峰期不排队"
    )
    Box(
        Modifier.fillMaxWidth().padding(horizontal = DSSpace.page)
            .clip(RoundedCornerShape(DS.cardRadius))
            .background(grad),
        contentAlignment = Alignment.TopStart
    ) {
        // 圆环 decoration
        Canvas(Modifier.fillMaxSize()) {
            // The ring centre sits 96dp to the right of the card's right edge and 40dp above its
            // top. The Box's rounded clip trims the rings, so at most arcs near the top-right
            // corner show.
            val centerX = size.width + 96.dp.toPx()
            val centerY = -40.dp.toPx()
            // k = 0, 1 and 2 give diameters of 140, 184 and 228dp, which are radii of 70, 92 and
            // 114dp. Each ring is a 1dp stroke at 6% white.
            for (k in 0..2) {
                drawCircle(
                    color = Color.White.copy(alpha = 0.06f),
                    radius = (140 + k * 44).dp.toPx() / 2f,
                    center = Offset(centerX, centerY),
                    style = Stroke(width = 1.dp.toPx())
                )
            }
        }
        Column(Modifier.padding(DSSpace.lg)) {
            // 头部：标签 + 价格
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start) {
                Column(verticalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        MembershipTierIcon(tier.key, dark = true, size = 20.dp)
                        AppleLabel(
                            text = if (tier == Tier.ULTRA) "ULTRA" else "PRO",
                            color = Color.White, font = DSFont.row,
                            weight = FontWeight.Bold, letterSpacing = 2.sp
                        )
                    }
                    AppleLabel(
                        if (tier == Tier.ULTRA) "说多久都不用算" else "够日常高频语音输入",
                        color = Color.White.copy(alpha = 0.62f), font = DSFont.caption
                    )
                }
                // This weighted empty Box takes all leftover width. It pushes the price row flush
                // to the right edge, opposite the tier title.
                Box(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                    AppleLabel(priceLabel, color = Color.White, font = DSFont.row,
                        weight = FontWeight.Bold)
                    AppleLabel("", color = Color.White.copy(alpha = 0.60f), font = 12.sp)
                }
            }
            // A fixed gap separates the header from the benefit list. A matching larger gap later
            // separates the list from the button.
            Box(Modifier.height(DSSpace.md))
            Column(verticalArrangement = Arrangement.spacedBy(DSSpace.sm)) {
                benefits.forEach { b ->
                    Row(verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(DSSpace.sm)) {
                        AppleIcon(Icons.Filled.Check, null,
                            Modifier.padding(top = 2.dp).size(11.dp), tint = badge)
                        AppleLabel(b, color = Color.White.copy(alpha = 0.86f),
                            font = DSFont.caption)
                    }
                }
            }
            Box(Modifier.height(DSSpace.lg))
            // A card is buyable only when it is neither the current tier nor covered by a higher
            // one. The button's clickable is disabled otherwise, so onBuy cannot fire.
            val canBuy = !isCurrent && !outranked
            Box(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        when {
                            canBuy -> badge
                            else -> Color.White.copy(alpha = 0.16f)
                        }
                    )
                    .clickable(enabled = canBuy, onClick = onBuy)
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                // isCurrent is checked before outranked, so the current tier always reads as
                // current. The upgrade text appears only when canBuy is true.
                val s = when {
                    isCurrent -> "当前档位"
                    outranked -> "已包含在 ULTRA 中"
                    else -> "升级 ${if (tier == Tier.ULTRA) "ULTRA" else "PRO"}"
                }
                // Dark text sits on the bright accent background of an enabled button. A disabled
                // button shows dimmed white text on its translucent white background.
                AppleLabel(s,
                    color = if (canBuy) Color(0xFF1A1206) else Color.White.copy(alpha = 0.70f),
                    font = DSFont.row, weight = FontWeight.SemiBold
                )
            }
        }
    }
}
