package com.sellatro.app.ui.pages

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.XDevice
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace

/** 已配对设备行：平台图标 + 名称 + 在线状态 + 行末 ⋯；点 ⋯ 后，改名/移除两枚圆钮从行末展开露出。 */
private val ACTIONS_W = 140.dp
/**
 * The same curve drives both expanding and collapsing.
 */
private val ROW_CURVE = CubicBezierEasing(2f / 3f, 0f, 0f, 1f)
private val OK_GREEN = Color(0xFF34C759)

/**
 * The caller owns the expanded state. Tapping empty space calls onCollapse even when the row is
 * already collapsed, so the caller should treat that as a no-op.
 */
@Composable
internal fun DeviceRow(
    d: XDevice, isSelf: Boolean, expanded: Boolean,
    onToggle: () -> Unit, onCollapse: () -> Unit,
    onRename: () -> Unit, onRemove: () -> Unit,
) {
    // 操作区宽度随 expanded 以 tween 缓动展开/收起
    val actionsW by animateDpAsState(if (expanded) ACTIONS_W else 0.dp, animationSpec = tween(220, easing = ROW_CURVE), label = "rowActions")
    // The content row takes whatever width the actions Box leaves. As the actions grow to 140dp,
    // the name gets narrower and ellipsizes rather than pushing the buttons off screen.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // 行内容：展开时换底色，收起时透明
        Row(
            Modifier
                .weight(1f)
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (expanded) DS.chipBG else Color.Transparent)
                // 无 ripple；点行内空处＝收起
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCollapse() }
                .padding(start = DSSpace.lg, top = DSSpace.md, end = DSSpace.xs, bottom = DSSpace.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
        ) {
            // 平台图标：24dp 宽格内居中
            Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                // Only the exact string "macos" gets the laptop icon; every other platform value
                // shows the phone icon.
                AppleIcon(if (d.platform == "macos") Icons.Outlined.Laptop else Icons.Outlined.PhoneAndroid, null, Modifier.size(DSIcon.inline), DS.label)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DSSpace.xs), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DSSpace.sm)) {
                    // 名称单行，超长省略
                    AppleLabel(d.name, Modifier.weight(1f), DS.label, DSFont.row, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // 「本机」标签
                    if (isSelf) AppleLabel("本机", Modifier.clip(RoundedCornerShape(50)).background(DS.chipBG).padding(horizontal = DSSpace.md, vertical = 3.dp), DS.secondaryLabel, DSFont.caption)
                }
                // 在线/离线：状态圆点 + 「平台 · 状态」单行
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
                    Box(Modifier.size(7.dp).clip(CircleShape).background(if (d.online) OK_GREEN else DS.tertiaryLabel))
                    // The if-expression is the last operand, so the text reads as platformLabel +
                    // " · 在线" or " · 离线".
                    AppleLabel(platformLabel(d.platform) + " · " + if (d.online) "在线" else "离线", color = DS.secondaryLabel, font = DSFont.caption)
                }
            }
            // 更多（⋯）：切换展开
            Box(Modifier.size(40.dp).clip(CircleShape).clickable { onToggle() }, contentAlignment = Alignment.Center) {
                // This has its own clickable, so a tap here toggles the row instead of reaching
                // the row's collapse handler.
                AppleIcon(Icons.Filled.MoreVert, "更多操作", Modifier.size(DSIcon.lg), DS.tertiaryLabel)
            }
        }
        // 操作区：宽度随动画变化并裁剪，内部按钮行始终按完整宽度 ACTIONS_W 排布
        Box(Modifier.width(actionsW).clipToBounds(), contentAlignment = Alignment.TopStart) {
            // The unbounded wrapContentWidth lets this row keep its full ACTIONS_W even while the
            // outer Box is narrower. The Box clips the rest, so the buttons slide into view
            // instead of being squeezed or re-laid out on every animation frame.
            Row(Modifier.wrapContentWidth(Alignment.Start, unbounded = true).width(ACTIONS_W).padding(end = DSSpace.lg), horizontalArrangement = Arrangement.spacedBy(DSSpace.md, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                RoundAction(Icons.Outlined.Edit, "改名", DS.chipBG, DS.label, onRename)
                // Remove is the only action drawn in the accent color with a white icon.
                RoundAction(Icons.Outlined.Delete, "移除", DS.accent, Color.White, onRemove)
            }
        }
    }
}
