/*
 * Renders the single card shown in the dictionary list when it has nothing to show, choosing the
 * message from the search keyword first and the active filter second.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

/**
 * 空状态提示。
 */
internal class DictionaryTabEmptyItem(
    private val keyword: String,
    private val filter: MutableState<DictFilter>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A non-empty keyword wins over the filter, so keyword "abc" yields 没有找到「abc」 whatever the
        // filter is.
        val msg =
            if (keyword.isNotEmpty()) {
                "没有找到「$keyword」"
            } else {
                // Reading the shared filter state here means a filter change recomposes the text;
                // any filter value other than the four listed falls to the generic message.
                when (filter.value) {
                    DictFilter.AUTO -> "暂无自动词"
                    DictFilter.MANUAL -> "暂无手动词"
                    DictFilter.REPLACE -> "暂无替换规则"
                    DictFilter.NAMES -> "还没导入人名，点上方「从通讯录导入」"
                    else -> "暂无词典内容"
                }
            }
        // Modifier order matters: the horizontal and top padding come before clip and background,
        // leaving a margin outside the card, while the 32dp vertical padding after them adds space
        // inside it.
        AppleLabel(
            text = msg,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpace.page)
                    .padding(top = 16.dp)
                    .clip(RoundedCornerShape(DS.cardRadius))
                    .background(DS.cardBG)
                    .padding(vertical = 32.dp),
            color = DS.secondaryLabel,
            fontSize = DSFont.caption,
            textAlign = TextAlign.Center,
        )
    }
}
