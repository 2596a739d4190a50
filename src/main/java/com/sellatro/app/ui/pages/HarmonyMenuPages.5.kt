package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.store.PlanPrices
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace

private fun pricingComparePagePrices(pricesState: MutableState<PlanPrices>): PlanPrices = pricesState.value

/**
 * Assigning a new value makes Compose recompose whatever reads this state.
 */
private fun pricingComparePageSetPrices(pricesState: MutableState<PlanPrices>, prices: PlanPrices) { pricesState.value = prices }

/**
 * Negative or zero savings are dropped, not shown as "省 ¥0"; e.g. price 198, saving 42 gives
 * "¥198/年 · 省 ¥42", while saving 0 gives "¥198/年".
 */
private fun pricingComparePageYearly(price: Int, saving: Int): String =
    if (saving > 0) "¥$price/年 · 省 ¥$saving" else "¥$price/年"


// One plan's title, prices and feature list; tapping the card triggers the upgrade.
@Composable
private fun PlanCard(name: String, monthly: String, yearly: String, forWho: String, best: Boolean, points: List<String>, onUpgrade: () -> Unit) {
    // The whole card is the tap target; any tap on it calls onUpgrade, with no separate button.
    DSCard(Modifier.clickable { onUpgrade() }) {
        Column(verticalArrangement = Arrangement.spacedBy(DSSpace.sm)) {
            Row(horizontalArrangement = Arrangement.spacedBy(DSSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                Text(name, fontSize = DSFont.row, fontWeight = FontWeight.Bold, color = DS.label)
                if (best) Text("最划算", fontSize = DSFont.caption, color = Color.White,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(DS.accent).padding(horizontal = 6.dp, vertical = 2.dp))
                // The weighted spacer takes the free width, pushing forWho to the right edge.
                Box(Modifier.weight(1f))
                Text(forWho, fontSize = DSFont.caption, color = DS.secondaryLabel)
            }
            // Bottom alignment lines the small yearly caption up with the foot of the larger
            // monthly price.
            Row(horizontalArrangement = Arrangement.spacedBy(DSSpace.sm), verticalAlignment = Alignment.Bottom) {
                Text(monthly, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = DS.label)
                // An empty yearly string hides this caption, so a plan without a yearly price
                // shows only the monthly figure.
                if (yearly.isNotEmpty()) Text(yearly, fontSize = DSFont.caption, color = DS.secondaryLabel)
            }
            for (p in points) {
                Row(horizontalArrangement = Arrangement.spacedBy(DSSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                    AppleIcon(Icons.Outlined.CheckCircle, null, Modifier.size(DSIcon.sm), DS.accent)
                Text(p, fontSize = DSFont.caption, color = DS.label) }
            }
        }
    }
}
