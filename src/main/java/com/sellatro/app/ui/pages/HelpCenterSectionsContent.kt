/*
 * Renders the help center as an accordion built from HELP_SECTIONS. Each section is a tappable
 * header row, and its lines show only when its index matches the shared open state. The caller
 * owns that state, so a tap writes the new index back into it, and every arrow and body is
 * recomposed from that one value. Content extends ColumnScope, so it must be called inside a
 * Column, which stacks the rows.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace

/**
 * open holds the index of the expanded section in HELP_SECTIONS; any value outside 0..lastIndex,
 * such as -1, leaves every section collapsed.
 */
internal class HelpCenterSectionsContent(
    private val open: MutableState<Int>
) {
    @Composable
    fun ColumnScope.Content() {
        // Each pair is split into title and lines; a divider is drawn only between sections, so
        // five sections get four dividers.
        HELP_SECTIONS.forEachIndexed { i, (title, lines) ->
            if (i > 0) DSDivider(DSSpace.lg)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // Toggles this section; -1 means no section is expanded
                    .clickable { open.value = if (open.value == i) -1 else i }
                    .padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all the width the arrow leaves, which pushes the icon
                // to the end of the row.
                Text(title, color = DS.label, fontSize = DSFont.row,
                    modifier = Modifier.weight(1f))
                AppleIcon(
                    if (open.value == i) Icons.Outlined.KeyboardArrowUp
                    else Icons.Outlined.KeyboardArrowDown,
                    null, Modifier.size(DSIcon.inline), DS.tertiaryLabel
                )
            }
            // The body is drawn only for the matching index, so at most one section's lines are
            // shown at a time.
            if (open.value == i) {
                Column(
                    modifier = Modifier.padding(start = DSSpace.lg, end = DSSpace.lg, bottom = DSSpace.md),
                    verticalArrangement = Arrangement.spacedBy(DSSpace.sm)
                ) {
                    lines.forEach { line ->
                        Text(line, color = DS.secondaryLabel, fontSize = DSFont.caption)
                    }
                }
            }
        }
    }
}

/** 帮助中心各节：标题与要点。 */
internal val HELP_SECTIONS: List<Pair<String, List<String>>> = listOf(
    "开始使用" to listOf(
        "在系统设置 → 键盘里启用「流声输入法」，再在任意输入框切换到流声。",
        "首次使用需要允许麦克风权限，只在你点麦克风时收音。",
    ),
    "说话输入" to listOf(
        "点麦克风开始说话，再点一次结束；开启「按住说话」后按住说、松手上屏。",
        "说完会自动去掉语气词、整理标点；润色风格可在设置 → 语音输入里切换。",
    ),
    "词典与热词" to listOf(
        "在「词典」页添加常用词；把总被听错的写法填进「常被识别成」，以后会自动替换。",
        "可导出 / 导入词典备份，也可从通讯录导入人名。",
    ),
    "跨设备" to listOf(
        "在电脑和手机上登录同一个账号，复制的文字可在另一台设备粘贴。",
        "「隔空传送」可把文件发到同账号设备，同一 Wi‑Fi 下直接传。",
    ),
    "会员与额度" to listOf(
        "免费版每周有字数额度，按上屏字数计；Pro / Ultra 额度更高。",
        "在「账户」页查看本周用量、升级会员或兑换卡券。",
    ),
)
