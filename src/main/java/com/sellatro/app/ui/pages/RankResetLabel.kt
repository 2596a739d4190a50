/*
 * Shows the reset label for personal ranking. Both the text and the accent colour depend only on
 * whether rankSteps is above zero, so a zero or negative count reads as nothing to reset.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

/** 重置个人排序的标签：有训练步数时显示「重置」，否则显示「无需重置」。 */
@Composable
internal fun RankResetLabel(rankSteps: MutableIntState) {
    AppleLabel(
        text = if (rankSteps.intValue > 0) "重置" else "无需重置",
        fontSize = DSFont.caption,
        color = if (rankSteps.intValue > 0) DS.accent else DS.secondaryLabel,
    )
}
