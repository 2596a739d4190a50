/*
 * Draws a full-width tappable row with a mic-off icon beside a title and a smaller grey caption,
 * and tapping anywhere on it calls onNavigate with AppRoute.Permissions. As a ColumnScope
 * extension, it can only be called inside a Column.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

// 麦克风未授权时的入口行：点按跳转 Permissions 页。
@Composable
internal fun ColumnScope.AppleSettingsIndexContent(
    onNavigate: (AppRoute) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onNavigate(AppRoute.Permissions) }
            .padding(16.dp, 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppleIcon(
            Icons.Outlined.MicOff,
            null,
            Modifier.width(24.dp).height(22.dp),
            DS.danger,
        )
        // Stacks the title over the caption, with the caption in the smaller caption font and the
        // secondary label color.
        Column {
            AppleLabel("麦克风未授权", fontSize = DSFont.row)
            AppleLabel(
                "语音输入需要麦克风权限，点按授权",
                fontSize = DSFont.caption,
                color = DS.secondaryLabel,
            )
        }
    }
}
