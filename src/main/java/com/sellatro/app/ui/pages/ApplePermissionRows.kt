/*
 * Builds three permission rows separated by 16dp dividers: enabling the keyboard, the microphone
 * and the clipboard. The keyboard and clipboard rows open system settings screens. The microphone
 * row requests RECORD_AUDIO through the caller's launcher, and mic decides both its label and
 * whether it can be tapped.
 */
package com.sellatro.app.ui.pages

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.ImeEnableHintActivity
import com.sellatro.app.ui.components.DSChevron
import com.sellatro.app.ui.components.DSDivider

class ApplePermissionRows(
    private val ctx: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val mic: MutableState<Boolean>,
) {
    /** 权限：键盘 / 麦克风 / 剪贴板。 */
    @Composable
    operator fun invoke(settingsSection: ColumnScope) {
        SettingsRow(
            title = "启用流声键盘",
            subtitle = "设置 → 键盘，启用流声 AI 输入法",
            onClick = { ImeEnableHintActivity.openImeSettings(ctx) },
            right = { DSChevron() },
        )
        DSDivider(16.dp)
        // 已授权时行不可点
        SettingsRow(
            title = "麦克风",
            onClick = if (mic.value) null else { { launcher.launch(Manifest.permission.RECORD_AUDIO) } },
            right = { ApplePermissionMicContent(mic)() },
        )
        DSDivider(16.dp)
        // 剪贴板没有单独的授权状态，点击打开应用详情页。
        SettingsRow(
            title = "剪贴板",
            subtitle = "键盘显示时可读取剪贴板，不另设权限开关",
            onClick = {
                ctx.startActivity(android.content.Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:${ctx.packageName}")
                ))
            },
            right = { DSChevron() },
        )
    }

}
