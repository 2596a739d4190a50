package com.sellatro.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS

/** 具名图标。 */
enum class DSIconName(val vector: ImageVector) {
    MORE(Icons.Outlined.MoreHoriz),
}

/** 按名称画设计系统图标；尺寸默认取 theme.DSIcon.inline 阶梯，色默认 DS.icon。 */
@Composable
fun DSIcon(
    name: DSIconName,
    size: Dp = com.sellatro.app.ui.theme.DSIcon.inline,
    tint: Color = DS.icon,
) {
    AppleIcon(name.vector, null, Modifier.size(size), tint)
}
