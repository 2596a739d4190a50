/*
 * Draws the explanatory header of the dictionary tab: two captions with live entry counts read
 * from the shared dictionary state, a link that calls the hotword-history callback, and a label
 * that toggles the shared manageOpen flag for the caller to act on.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sellatro.app.store.DictData
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

/**
 * 词典说明文本。
 */
internal class DictionaryTabSection(
    private val onOpenHotwordHistory: () -> Unit,
    private val data: MutableState<DictData>,
    private val manageOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Children are spaced by DSSpace.xs; the two clickable labels add another xs of top
        // padding, and because it sits after clickable, that padding is also part of the tap area.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpace.section)
                    .padding(top = DSSpace.md),
            verticalArrangement = Arrangement.spacedBy(DSSpace.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            // The count comes from words.size and the 300 is fixed text, so 12 words read 12/300
            // 条。; reading data.value here recomposes the caption when the list changes.
            AppleLabel(
                text =
                    "词典会作为热词送入语音识别和 AI 润色，纠正同音字；拼音键盘打这些词时直接置顶。" +
                        "${data.value.words.size}/300 条。",
                color = DS.secondaryLabel,
                fontSize = DSFont.caption,
            )
            // Uses the same pattern for replacement rules, counted from rules.size against the
            // same fixed 300.
            AppleLabel(
                text =
                    "替换规则在上屏前把误识的写法直接换掉，比热词更硬。" +
                        "${data.value.rules.size}/300 条。",
                color = DS.secondaryLabel,
                fontSize = DSFont.caption,
            )
            AppleLabel(
                text = "热词库更新历史 ›",
                modifier =
                    Modifier
                        .clickable(onClick = onOpenHotwordHistory)
                        .padding(top = DSSpace.xs),
                color = DS.label,
                fontSize = DSFont.caption,
            )
            // 展开/收起备份管理
            val toggleManage = remember { { manageOpen.value = !manageOpen.value } }
            // toggleManage is remembered without keys, so the same lambda is reused across
            // recompositions; it flips whatever value manageOpen holds at tap time.
            AppleLabel(
                text = "备份管理",
                modifier =
                    Modifier
                        .clickable(onClick = toggleManage)
                        .padding(top = DSSpace.xs),
                color = DS.secondaryLabel,
                fontSize = DSFont.caption,
            )
        }
    }
}
