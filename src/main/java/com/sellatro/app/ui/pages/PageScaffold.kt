/*
 * Provides the building blocks of settings pages: a full-screen page with a top bar, sections that
 * wrap rows in a card, and several row variants. PageScaffold stacks a fixed-height bar above a
 * content column that takes all remaining height. SettingsRow and NestedListRow share the private
 * ListRow frame, while IndexRow builds its own frame with fixed dp sizes and is always clickable.
 * Alias parameters default to one another in a chain, so a later alias overrides an earlier one,
 * and an earlier one passes through only when no later one is given.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.components.ROW_MIN_H
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace

/* ────────────────────────────────────────────────────────
   设置页骨架与行

   PageScaffold：返回 + 居中标题 + 可选标题栏右侧动作，下接页面内容（不自带滚动）。
   SettingsSection：小标题 + 卡片（DSCard，无内边距）+ 脚注。
   SettingsRow / NestedListRow / IndexRow：卡片内的一行；行间用 DSDivider 分隔，
   缩进与行的左边距、图标槽对齐（lg，或 lg + 24 + md）。
────────────────────────────────────────────────────────── */

@Composable
fun PageScaffold(
    title: String,
    onBack: () -> Unit,
    titleAction: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = titleAction,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The pageBG background covers both the bar and the content area, so callers do not need to
    // paint their own page colour.
    Column(Modifier.fillMaxSize().background(DS.pageBG)) {
        // The bar is one ROW_MIN_H tall. Center alignment centres the title, while the back button
        // and trailing slot are pinned to the start and end with align, drawn over the title's
        // side padding.
        Box(Modifier.fillMaxWidth().height(ROW_MIN_H), contentAlignment = Alignment.Center) {
            // A ROW_MIN_H square clipped to a circle (50 percent corners) before clickable, so the
            // press ripple is drawn as a circle. The "page-back" test tag lets UI tests find this
            // button.
            Box(
                Modifier.align(Alignment.CenterStart).padding(start = DSSpace.xs).size(ROW_MIN_H)
                    .clip(RoundedCornerShape(50)).clickable(onClick = onBack).testTag("page-back"),
                contentAlignment = Alignment.Center,
            ) {
                AppleIcon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", Modifier.size(DSIcon.lg), DS.label)
            }
            // 两侧各留出返回键的宽度，长标题单行省略。
            AppleLabel(
                title,
                Modifier.padding(horizontal = ROW_MIN_H + DSSpace.md),
                DS.label,
                DSFont.navTitle,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // trailing defaults to titleAction, so either name supplies the right-side action.
            // When both are null, nothing is placed at the end.
            if (trailing != null) {
                Row(
                    Modifier.align(Alignment.CenterEnd).padding(end = DSSpace.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) { trailing() }
            }
        }
        // weight(1f) hands the content every pixel below the bar, so a caller's own weight or
        // scroll modifiers resolve against that height.
        Column(Modifier.fillMaxWidth().weight(1f), content = content)
    }
}

/**
 * 标题可写作 header；脚注可写作 note / footnote / subtitle / description（各调用处的叫法，
 * 同时给出时以最后一个为准）。
 */
@Composable
fun SettingsSection(
    title: String? = null,
    footer: String? = null,
    header: String? = title,
    note: String? = footer,
    footnote: String? = note,
    subtitle: String? = footnote,
    description: String? = subtitle,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Each section starts with a DSSpace.section gap, which separates stacked sections.
    Column(Modifier.fillMaxWidth().padding(top = DSSpace.section)) {
        // header defaults to title, so either name shows the caption. The DSSpace.page +
        // DSSpace.lg inset lines the caption up with row text, which sits lg inside the card
        // through ListRow.
        if (header != null) {
            AppleLabel(
                header,
                Modifier.padding(horizontal = DSSpace.page + DSSpace.lg).padding(bottom = DSSpace.sm),
                DS.secondaryLabel,
                DSFont.caption,
            )
        }
        // Zero card padding lets rows reach the card edges, so their click area spans the full
        // width and their own lg padding sets the text inset.
        DSCard(Modifier, 0.dp, content = content)
        // description is the end of the footer → note → footnote → subtitle → description chain.
        // For example, footer = "A" with subtitle = "B" shows "B".
        if (description != null) {
            AppleLabel(
                description,
                Modifier.padding(horizontal = DSSpace.page + DSSpace.lg).padding(top = DSSpace.sm),
                DS.secondaryLabel,
                DSFont.caption,
            )
        }
    }
}

/**
 * 标题 + 可选副标题 + 尾部控件。标题可写作 label；副标题可写作 desc / detail / detailText /
 * sub / value；尾部可写作 right。onClick 为 null 时整行不可点。
 */
@Composable
fun SettingsRow(
    title: String = "",
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    label: String = title,
    desc: String? = subtitle,
    detail: String? = desc,
    detailText: String? = detail,
    sub: String? = detailText,
    value: String? = sub,
    right: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = right,
) {
    ListRow(onClick) {
        // With no icon, the row adds no empty slot, because spacedBy only puts gaps between
        // children that are actually present.
        icon?.invoke()
        // The weighted text column takes the width left after the icon and trailing content, which
        // pushes trailing to the end.
        Column(Modifier.weight(1f)) {
            AppleLabel(label, color = DS.label, size = DSFont.row)
            // value ends the subtitle → desc → detail → detailText → sub → value chain. For
            // example, desc = "x" alone shows "x".
            if (value != null) AppleLabel(value, color = DS.secondaryLabel, size = DSFont.caption)
        }
        trailing?.invoke()
    }
}

/**
 * 图标槽 + 标题/副标题 + 尾部，布局同 DSRow。图标可写作 leadingIcon，尾部可写作 value；
 * tint 同时染图标与标题（如删除类用 DS.danger）。
 */
@Composable
fun NestedListRow(
    icon: ImageVector? = null,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    tint: Color? = null,
    leadingIcon: ImageVector? = icon,
    value: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = value,
) {
    ListRow(onClick) {
        // The 24dp slot is always present, even with no icon, so titles line up across rows that
        // have and lack icons.
        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            // leadingIcon defaults to icon. A non-null tint replaces DS.icon.
            if (leadingIcon != null) AppleIcon(leadingIcon, null, Modifier.size(DSIcon.inline), tint ?: DS.icon)
        }
        Column(Modifier.weight(1f)) {
            // tint also colours the title, while the subtitle stays secondaryLabel.
            AppleLabel(title, color = tint ?: DS.label, size = DSFont.row)
            if (subtitle != null) AppleLabel(subtitle, color = DS.secondaryLabel, size = DSFont.caption)
        }
        // trailing defaults to value, so either name fills this slot.
        trailing?.invoke()
    }
}

/** SettingsRow 与 NestedListRow 的行框：onClick 非空时整行可点，最小行高 ROW_MIN_H，左右 lg 边距。 */
@Composable
private fun ListRow(onClick: (() -> Unit)?, content: @Composable RowScope.() -> Unit) = Row(
    modifier = Modifier.fillMaxWidth()
        .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
        .heightIn(min = ROW_MIN_H)
        .padding(horizontal = DSSpace.lg, vertical = DSSpace.sm),
    horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
)

/** 设置索引行：图标 + 标题 + 可选当前值 + chevron，整行可点（52dp 行高，分隔线缩进 52dp）。 */
@Composable
fun IndexRow(icon: ImageVector, title: String, summary: String? = null, onClick: () -> Unit) {
    // Sizes here are fixed dp values (52, 16, 12) rather than ROW_MIN_H and DSSpace tokens, so
    // changing those tokens does not change this row.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 52.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppleIcon(icon, null, Modifier.size(24.dp), DS.label)
        // Both texts pass through appleSettingsText before display and are limited to one line.
        AppleLabel(appleSettingsText(title), Modifier.weight(1f), DS.label, DSFont.row, maxLines = 1)
        // The summary has no weight, so it is measured first at its natural width. A long summary
        // therefore narrows the weighted title.
        if (summary != null) AppleLabel(appleSettingsText(summary), color = DS.secondaryLabel, size = DSFont.row, maxLines = 1)
        // The chevron is always drawn, matching a row that is always clickable.
        com.sellatro.app.ui.components.DSChevron()
    }
}

/** 行尾的动作图标（如外链、更新），色同 DSChevron。 */
@Composable
fun RowTrailingArrow(icon: ImageVector) {
    // DSIcon.chevron size and tertiaryLabel colour keep it visually matched with DSChevron.
    AppleIcon(icon, null, Modifier.size(DSIcon.chevron), DS.tertiaryLabel)
}

/** 彩色圆角徽章里的图形，样式同 StatCell 的图标徽章。 */
@Composable
fun RowGlyph(glyph: ImageVector, color: Color, tint: Color = DS.onAccent) {
    // A DSIcon.badge square with 7dp corners filled with color, with the glyph centred at
    // DSIcon.sm.
    Box(
        Modifier.size(DSIcon.badge).clip(RoundedCornerShape(7.dp)).background(color),
        contentAlignment = Alignment.Center,
    ) {
        // tint defaults to DS.onAccent.
        AppleIcon(glyph, null, Modifier.size(DSIcon.sm), tint)
    }
}
