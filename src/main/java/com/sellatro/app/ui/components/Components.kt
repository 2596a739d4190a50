/*
 * Shared Compose building blocks for settings and stats screens: page headers, cards, setting
 * rows, stat cells, dividers and caption-style text. Sizes, colors and fonts come from the DS,
 * DSSpace, DSFont and DSIcon tokens, and all text and icons are drawn through AppleLabel and
 * AppleIcon. Where a scale or layoutScale argument exists, it multiplies spacing and minimum
 * heights but not font or icon sizes. Slots typed as RowScope extensions are invoked with the
 * enclosing Row as receiver, so callers can use weight inside them. None of the composables hold
 * state.
 */
package com.sellatro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace

/* ────────────────────────────────────────────────────────
   共享组件（Components）

   尺寸、颜色、字号取自 DesignSystem token。scale 参数使组件的间距与
   行高能随缩放档位等比缩放（默认 1f）。
────────────────────────────────────────────────────────── */

// 每行设置的最小高度（44dp），在 DSRow 中乘以 scale。
val ROW_MIN_H = 44.dp

// 页内大标题：标题 + 可选尾部插槽；scale 控制上下间距。
@Composable
fun PageHeader(title: String, scale: Float = 1f, trailing: (@Composable RowScope.() -> Unit)? = null) {
    // Only the vertical padding is multiplied by scale; the side margin stays DSSpace.page. For
    // example, scale 1.5 gives a top padding of 1.5 × md.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = DSSpace.page, vertical = 0.dp)
            .padding(top = DSSpace.md * scale, bottom = DSSpace.xs * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppleLabel(title, size = DSFont.pageTitle, weight = FontWeight.Bold,
            color = DS.label)
        // The empty Box with weight 1f takes all leftover width, which pushes the trailing slot to
        // the right edge.
        Box(Modifier.weight(1f))
        // The Row itself is passed as receiver, so trailing can use weight or align; when it is
        // null, nothing follows the spacer.
        trailing?.invoke(this)
    }
}

// 内容大卡片：圆角 corner（默认 cardRadius）、卡面 cardBG；内部 padding 乘 layoutScale。
@Composable
fun DSCard(modifier: Modifier = Modifier, padding: Dp = DSSpace.lg, layoutScale: Float = 1f, corner: Dp = DS.cardRadius, content: @Composable ColumnScope.() -> Unit) {
    // Order matters here: the page padding comes before clip, so the rounded card sits inside the
    // page margins, and the padding after background insets content within the card face.
    // layoutScale multiplies only that inner padding, e.g. lg × 0.8.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = DSSpace.page)
            .clip(RoundedCornerShape(corner))
            .background(DS.cardBG)
            .padding(padding * layoutScale),
        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top,
    ) { content() }
}

// 单行：图标槽 + 标签（左对齐）+ 尾部控件插槽；scale 控
// 行高/间距。trailing 为 RowScope 扩展，尾部控件可用 weight 占满并右对齐
// （如 Picker），直接写 modifier.weight(1f) 不必额外套 Box。
@Composable
fun DSRow(
    icon: ImageVector,
    title: String,
    scale: Float = 1f,
    onClick: (() -> Unit)? = null,
    titleTrailing: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // clickable comes before heightIn and padding, so the whole row, including its vertical
    // padding, is the touch target; with a null onClick the row has no click handling. The minimum
    // height is ROW_MIN_H × scale, e.g. 44dp × 1.25 = 55dp.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .heightIn(min = ROW_MIN_H * scale)
            .padding(vertical = DSSpace.xs * scale),
        horizontalArrangement = Arrangement.spacedBy(DSSpace.md * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slot width scales while the icon keeps DSIcon.inline, so titles in rows that share a
        // scale start at the same x.
        Box(Modifier.width(24.dp * scale), contentAlignment = Alignment.Center) {
            AppleIcon(icon, null, Modifier.size(DSIcon.inline), DS.icon)
        }
        // 标题区占满图标与尾部控件之间的宽度，titleTrailing 跟在标题之后
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // Because the title takes the inner Row's spare width, titleTrailing is placed at that
            // Row's end, next to the trailing control.
            AppleLabel(title, modifier = Modifier.weight(1f), color = DS.label,
                size = DSFont.row)
            titleTrailing?.invoke()
        }
        // trailing runs in the outer Row's scope, so a weight there shares the leftover width with
        // the title area's weight 1f.
        trailing?.invoke(this)
    }
}

// 行尾导航提示 chevron，用于 DSRow 的 trailing。
@Composable
fun DSChevron() {
    // It uses the tertiary label color so the hint stays quieter than the row title.
    AppleIcon(Icons.Rounded.ChevronRight, null, Modifier.size(DSIcon.chevron), DS.tertiaryLabel)
}

/* ────────────────────────────────────────────────────────
   汇总数据卡片

   图标徽章 + 数值·单位 + 说明文字（caption）。
────────────────────────────────────────────────────────── */
@Composable
fun StatCell(icon: ImageVector, value: String, unit: String, caption: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is applied after the caller's modifier, so a caller can first limit the width,
    // for example with weight when cells sit side by side.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DSSpace.xs),
        horizontalAlignment = Alignment.Start) {
        // 图标徽章容器
        Box(Modifier.size(DSIcon.badge).clip(RoundedCornerShape(7.dp)).background(DS.chipBG), contentAlignment = Alignment.Center) {
            AppleIcon(icon, null, Modifier.size(DSIcon.sm), DS.secondaryLabel)
        }
        // Bottom alignment lines up the lower edges of the larger value and the smaller unit. The
        // value's weight 1f pushes the unit to the cell's end, so a long value is truncated before
        // the unit is.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
            // 长数值单行显示，超出以省略号截断
            AppleLabel(value, modifier = Modifier.weight(1f), color = DS.label,
                size = DSFont.statSmall, weight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The unit is limited to one line but has no ellipsis setting.
            AppleLabel(unit, color = DS.secondaryLabel, size = DSFont.unit, maxLines = 1)
        }
        // The caption has no line limit, so long text wraps and makes the cell taller.
        AppleLabel(caption, color = DS.secondaryLabel, size = DSFont.caption)
    }
}

/* ────────────────────────────────────────────────────────
   紧凑统计行

   图标徽章 + caption（左，占剩余宽度）+ 右对齐堆叠的 value·unit
   （value 在上、unit 在下）。
────────────────────────────────────────────────────────── */
@Composable
fun StatCompactRow(icon: ImageVector, value: String, unit: String, caption: String) {
    // Unlike StatCell, this puts the caption first and stacks the numbers on the right, so several
    // rows keep their values in one column.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
    ) {
        // The badge matches StatCell's, with a 7dp corner on a chipBG fill.
        Box(Modifier.size(DSIcon.badge).clip(RoundedCornerShape(7.dp)).background(DS.chipBG), contentAlignment = Alignment.Center) {
            AppleIcon(icon, null, Modifier.size(DSIcon.sm), DS.secondaryLabel)
        }
        // caption 占剩余宽度
        AppleLabel(caption, modifier = Modifier.weight(1f), color = DS.secondaryLabel,
            size = DSFont.caption)
        // value + unit 右对齐堆叠
        Column(horizontalAlignment = Alignment.End) {
            // 限制 value 最大宽度，超出以省略号截断
            AppleLabel(value, modifier = Modifier.widthIn(max = 96.dp), color = DS.label,
                size = DSFont.statSmall, weight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // The Column's End alignment right-aligns the unit under the value.
            AppleLabel(unit, color = DS.secondaryLabel, size = DSFont.unit, maxLines = 1)
        }
    }
}

/* 卡片内分隔线（0.5dp separator，可选起始缩进）*/
@Composable
fun DSDivider(inset: Dp = 0.dp) {
    // The start padding comes before height and background, so the line begins after the inset; an
    // inset of 16dp leaves the first 16dp empty.
    Box(Modifier.fillMaxWidth().padding(start = inset).height(0.5.dp).background(DS.separator))
}

// 大标题页眉：小字眉题（eyebrow）+ 页内大标题 + 可选尾部插槽。
@Composable
fun DSLargeHeader(title: String, eyebrow: String? = null, trailing: (@Composable RowScope.() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = DSSpace.page)
            .padding(top = DSSpace.md, bottom = DSSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted Column pushes trailing to the right edge.
        Column(Modifier.weight(1f)) {
            // When eyebrow is null, only the title is drawn.
            if (eyebrow != null) AppleLabel(eyebrow, color = DS.secondaryLabel, size = DSFont.caption)
            AppleLabel(title, size = DSFont.pageTitle, weight = FontWeight.Bold, color = DS.label)
        }
        trailing?.invoke(this)
    }
}

// 分组小标题：caption 次要色，与卡片内文字对齐。
@Composable
fun DSGroupHeader(title: String) {
    // The horizontal padding is page + lg, so the header lines up with text inside a DSCard that
    // uses its default inner padding and layoutScale 1.
    AppleLabel(
        title,
        modifier = Modifier.padding(horizontal = DSSpace.page + DSSpace.lg)
            .padding(top = DSSpace.section, bottom = DSSpace.sm),
        color = DS.secondaryLabel,
        size = DSFont.caption,
    )
}

// 卡片内的说明标题（次要色、meta 字号、中等字重）。
@Composable
fun DSMetaText(text: String) {
    // It uses the meta size with Medium weight.
    AppleLabel(text, color = DS.secondaryLabel, size = DSFont.meta, weight = FontWeight.Medium)
}

// 卡片内的脚注文字（三级文字色、footnote 字号）；bottom 为下边距。
@Composable
fun DSFootnoteText(text: String, bottom: Dp = DSSpace.xs) {
    // The top margin is fixed at xs; only the bottom margin can be changed by the caller.
    AppleLabel(
        text,
        modifier = Modifier.padding(top = DSSpace.xs, bottom = bottom),
        color = DS.tertiaryLabel,
        size = DSFont.footnote,
    )
}
