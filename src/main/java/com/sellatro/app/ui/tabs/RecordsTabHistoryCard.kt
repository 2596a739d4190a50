/*
 * Renders a fixed information card as a lazy list item, with no parameters or state. A header row
 * shows a history icon, the label "保留历史" (keep history) and the caption "最近 500 条" (latest 500
 * entries), which here is display text only. Under a divider, a lock row says the data stays
 * private, and an indented caption says the history is stored only on this device.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace

/**
 * The LazyItemScope receiver means this can only be called from inside a lazy list item block,
 * such as a LazyColumn item.
 */
@Composable
internal fun LazyItemScope.RecordsTabHistoryCard() {
    // Padding comes before clip and background, so the page margin stays outside the card. The
    // 17.dp rounded corners and card colour then cover only the inset area; moving the padding
    // after them would paint the background out to the screen edges.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpace.page)
            .clip(RoundedCornerShape(17.dp))
            .background(DS.cardBG)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = DSSpace.lg, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
        ) {
            AppleIcon(Icons.Outlined.History, null,
                Modifier.size(DSIcon.inline), DS.label)
            // weight(1f) gives the label all leftover width, which pushes the caption to the row's
            // trailing end.
            Text("保留历史", Modifier.weight(1f),
                color = DS.label, fontSize = DSFont.row)
            Text("最近 500 条",
                color = DS.secondaryLabel, fontSize = DSFont.caption)
        }
        DSDivider(DSSpace.lg)
        // This row has only top padding because the caption below supplies the 14.dp bottom
        // spacing, so the lock row and its caption read as one block.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = DSSpace.lg)
                .padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
        ) {
            AppleIcon(Icons.Outlined.Lock, null,
                Modifier.size(DSIcon.inline), DS.label)
            Text("您的数据保持私密",
                color = DS.label, fontSize = DSFont.row)
        }
        // Indented to line up with the row text after the 24.dp icon slot
        Text(
            "说写历史仅存储在您的设备上，删除即从本机移除。",
            Modifier.padding(start = DSSpace.lg + 24.dp + DSSpace.md,
                top = 6.dp, end = DSSpace.lg, bottom = 14.dp),
            color = DS.secondaryLabel, fontSize = DSFont.caption)
    }
}
