/*
 * Draws the privacy and cloud sync rows into the caller's ColumnScope and passes each tap to
 * onNavigate as an AppRoute. syncCount comes from the caller, not from stored preferences.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.components.DSDivider

// 隐私：隐私与学习 / 云同步
internal class AppleSettingsPrivacySyncSection(
    private val onNavigate: (AppRoute) -> Unit,
    private val syncCount: Int,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        IndexRow(Icons.Outlined.PanTool, "隐私与学习") { onNavigate(AppRoute.PrivacyLearning) }
        DSDivider(52.dp)
        // Zero shows 未开启. Any other value, such as 3, shows 已开 3 项.
        IndexRow(Icons.Outlined.CloudQueue, "云同步", if (syncCount == 0) "未开启" else "已开 $syncCount 项") { onNavigate(AppRoute.CloudSync) }
    }
}
