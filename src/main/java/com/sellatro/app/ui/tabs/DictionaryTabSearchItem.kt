/*
 * Renders the dictionary tab's header row: a bold page title and a circular search icon. It shares
 * two states with the other tab items. The icon flips showSearch, and searchText is cleared
 * whenever that flip hides the search field, so reopening it starts from an empty query.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace

/**
 * DictionaryTabSearchItem 思路：
 *   "词典"大标题 + 搜索 icon（点击切换搜索栏，关闭时清空搜索词）。
 *
 * 输出：Row
 */
internal class DictionaryTabSearchItem(
    private val showSearch: MutableState<Boolean>,
    private val searchText: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DSSpace.page, top = 16.dp, end = DSSpace.page, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // weight(1f) lets the title take all the width left after the icon and the 14dp gap,
            // which pushes the icon to the right end.
            AppleLabel("词典", fontSize = DSFont.pageTitle, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                color = DS.label)
            // The click flips showSearch first and then tests the new value, so text is cleared
            // only on closing: true to false clears it, and false to true keeps it. Clip comes
            // before clickable so the touch ripple stays circular, and the 2dp padding sits inside
            // the lg-sized touch area.
            AppleIcon(
                Icons.Outlined.Search, "搜索",
                tint = DS.label,
                modifier = Modifier
                    .size(DSIcon.lg)
                    .clip(CircleShape)
                    .clickable { showSearch.value = !showSearch.value; if (!showSearch.value) searchText.value = "" }
                    .padding(2.dp)
            )
        }
    }
}
