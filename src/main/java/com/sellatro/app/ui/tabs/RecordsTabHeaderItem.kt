/*
 * Renders the header row of the records lazy list: a bold title that fills the spare width and,
 * only when records exist, a tappable "···" label that opens a dropdown with one clear-history
 * item. The class keeps no state of its own and reads and writes two MutableState flags owned by
 * the caller. Tapping the label sets menuOpen to true. The menu item closes the menu and sets
 * confirmClear to true, so any confirmation and the actual clearing happen elsewhere, driven by
 * that flag.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

/**
 * invoke is a member extension, so a caller needs both this instance and a LazyItemScope in scope,
 * such as inside a lazy list item block.
 */
private class RecordsTabHeaderItem(
    private val records: List<DictationRecord>,
    private val menuOpen: MutableState<Boolean>,
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // 标题 + 右侧"···"菜单（清空历史）
        Row(
            Modifier.fillMaxWidth()
                .padding(horizontal = DSSpace.page, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all width left after the trigger, pushing the trigger to
            // the row's right end.
            Text(
                "历史记录",
                modifier = Modifier.weight(1f),
                color = DS.label,
                fontSize = DSFont.pageTitle,
                fontWeight = FontWeight.Bold,
            )
            // With an empty list the trigger and menu are not composed, so the clear action cannot
            // be reached, and menuOpen keeps whatever value it had.
            if (records.isNotEmpty()) {
                Box(contentAlignment = Alignment.TopStart) {
                    Text(
                        "···",
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { menuOpen.value = true }
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                        color = DS.label,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // expanded follows menuOpen, and a tap outside or back press resets it through
                    // onDismissRequest.
                    DropdownMenu(
                        expanded = menuOpen.value,
                        onDismissRequest = { menuOpen.value = false },
                        containerColor = DS.cardBG,
                    ) {
                        DropdownMenuItem(
                            text = { Text("清空历史", color = DS.danger) },
                            trailingIcon = {
                                Icon(
                                    DS.icon(DS.DsIcon.Delete),
                                    contentDescription = null,
                                    tint = DS.danger,
                                )
                            },
                            onClick = {
                                menuOpen.value = false
                                confirmClear.value = true
                            },
                        )
                    }
                }
            }
        }
    }
}
