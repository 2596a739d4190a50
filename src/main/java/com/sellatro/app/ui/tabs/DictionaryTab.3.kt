package com.sellatro.app.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSSpace

// The composable that draws the row of filter segments, one per dictionary filter,
// with the selected one highlighted.
@Composable
private fun FilterSegments(current: DictFilter, onPick: (DictFilter) -> Unit) {
    // The outer corner radius is 23 dp, which is the 20 dp segment radius plus the 3 dp inset, so
    // the corners stay concentric. Clipping before the background gives the track its rounded
    // shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpace.page)
            .clip(RoundedCornerShape(23.dp))
            .background(DS.chipBG)
            .padding(3.dp),
    ) {
        // There is one equal-width segment per enum entry, in declaration order.
        DictFilter.entries.forEach { f ->
            val sel = f == current
            // The click area is applied before the top padding, so the whole 38 dp segment
            // responds to taps.
            AppleLabel(
                text = f.label, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = DS.label,
                textAlign = TextAlign.Center, maxLines = 1,
                modifier = Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(20.dp))
                    .background(if (sel) DS.cardBG else Color.Transparent)
                    .clickable { onPick(f) }
                    .padding(top = 9.dp)
            )
        }
    }
}
