/*
 * Builds the privacy settings page from three stored preferences, which are read into Compose
 * state on first composition. Each switch updates its state first, so it flips at once, and then
 * saves the new value to its store. The third row comes from ApplePrivacyLocalRow and runs inside
 * the same section.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.DictReportPref
import com.sellatro.app.store.LocalLearningPref
import com.sellatro.app.store.TrainingConsent
import com.sellatro.app.ui.components.DSDivider

// ═══════════════════════════════════════════════════════════════
//  隐私与权限
//  背后存储：TrainingConsent / DictReportPref / LocalLearningPref。
// ═══════════════════════════════════════════════════════════════
@Composable
fun ApplePrivacySettings(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // 两个开关的界面状态；每次切换同时写回各自的存储。
    var training by remember { mutableStateOf(TrainingConsent.isEnabled(ctx)) }
    var report by remember { mutableStateOf(DictReportPref.enabled(ctx)) }
    // This is kept as the MutableState holder rather than a delegated value, so the holder itself
    // can be handed to ApplePrivacyLocalRow below.
    val local = remember { mutableStateOf(LocalLearningPref.enabled(ctx)) }

    PageScaffold("隐私与权限", onBack) {
    SettingsSection {
        ToggleRow(
            "帮助改进输入法",
            training,
            "开启后，你新加进词典的词会与说写记录一起匿名上报，用于改进所有用户的词库。默认关闭，开启后随时可关。上报前会去除手机号、身份证、邮箱、银行卡与详细地址；且只有 3 个以上不同用户都用过的词才会被收录，你一个人用的词不会进入词库。",
            { on ->
                training = on
                TrainingConsent.setEnabled(ctx, on)
            },
        )
        // 两个开关行之间的分隔线。
        DSDivider(16.dp)
        ToggleRow(
            "公共词库改进",
            report,
            "新加进词典的词只有在「帮助改进输入法」开启并登录后，才会随去标识化说写记录一起上报，用于改进词库。关闭本开关会阻止新词上报；默认关闭，开启后随时可关。",
            { on ->
                report = on
                DictReportPref.setEnabled(ctx, on)
            },
        )
        DSDivider(16.dp)
        // The content it returns is invoked with the section's receiver, so it lays out as part of
        // this section.
        ApplePrivacyLocalRow(ctx, local).invoke(this)
    }
}
}
