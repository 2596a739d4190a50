package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.store.PlanPrices
import com.sellatro.app.store.UsageStats
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plan comparison page. All three cards share the same onUpgrade callback, so the caller is not
 * told which plan was tapped.
 */
@Composable
fun PricingComparePage(onBack: () -> Unit, onUpgrade: () -> Unit) {
    // The same two limits feed both the plan cards and the comparison rows, so the figures always
    // match.
    val freeLimit = UsageStats.weeklyCharLimit("free")
    val proLimit = UsageStats.weeklyCharLimit("pro")
    // Fallback prices are shown until the current ones are loaded.
    var prices by remember { mutableStateOf(PlanPrices.FALLBACK) }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the load runs once each time the page enters composition, not on every
        // recomposition. It runs on the IO dispatcher, and the assignment after withContext
        // redraws the Pro and Ultra cards with the loaded prices.
        prices = withContext(Dispatchers.IO) { PlanPrices.fetch() }
    }
    PageScaffold("版本对比", onBack = onBack) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(top = DSSpace.lg, bottom = DSSpace.section),
            verticalArrangement = Arrangement.spacedBy(DSSpace.md),
        ) {
            // The horizontal inset page + sm is repeated for the section heading and the footnote,
            // so all three text blocks line up.
            Column(
                modifier = Modifier.padding(horizontal = DSSpace.page + DSSpace.sm),
                verticalArrangement = Arrangement.spacedBy(DSSpace.xs),
            ) {
                Text(
                    "选最适合你的一档",
                    color = DS.label,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("免费版 · Pro 版 · Ultra 版", color = DS.secondaryLabel, fontSize = DSFont.caption)
            }
            PlanCard(
                name = "免费版",
                monthly = "免费",
                yearly = "",
                forWho = "轻度体验",
                best = false,
                points = listOf("每周 $freeLimit 字", "按上屏字数计费，停顿不算", "基础润色"),
                onUpgrade = onUpgrade,
            )
            PlanCard(
                name = "Pro 版",
                monthly = "¥${prices.proMonthly}/月",
                yearly = formatYearly(prices.proYearly, prices.proYearlySaving),
                forWho = "日常高频输入",
                best = false,
                points = listOf(
                    "每周 $proLimit 字",
                    "高级润色",
                    "优先响应",
                    "官方定制皮肤免费使用",
                    "多国语言互译",
                ),
                onUpgrade = onUpgrade,
            )
            // Ultra is the only card with best = true.
            PlanCard(
                name = "Ultra 版",
                monthly = "¥${prices.ultraMonthly}/月",
                yearly = formatYearly(prices.ultraYearly, prices.ultraYearlySaving),
                forWho = "重度办公 / 创作",
                best = true,
                points = listOf("无限制使用", "最高优先级", "深度风格学习", "更长文本", "官方定制皮肤免费使用", "专属特权"),
                onUpgrade = onUpgrade,
            )
            Text(
                "完整功能对比",
                modifier = Modifier.padding(start = DSSpace.page + DSSpace.sm, top = DSSpace.md),
                color = DS.label,
                fontSize = DSFont.row,
                fontWeight = FontWeight.Bold,
            )
            DSCard(insets = 0.dp) {
                PricingCompareRows(freeChars = freeLimit, proChars = proLimit)
            }
            Text(
                "价格以官网结算页实际标价为准。",
                modifier = Modifier.padding(horizontal = DSSpace.page + DSSpace.sm),
                color = DS.secondaryLabel,
                fontSize = DSFont.caption,
            )
        }
    }
}
