/*
 * Draws a section heading between groups of the records lazy list, sharing the page's start
 * padding with the header row and leaving more space above than below so it sits closer to its own
 * group.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

/**
 * The title is shown as given, with no maxLines or overflow limit set.
 */
private class RecordsTabSectionTitleItem(
    private val title: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // 分组标题
        Text(
            title,
            modifier = Modifier.padding(
                start = DSSpace.page,
                top = 22.dp, bottom = 10.dp,
            ),
            color = DS.label,
            fontSize = DSFont.row,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
