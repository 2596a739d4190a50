/*
 * Builds the privacy and permissions screen in Compose, showing microphone and keyboard status,
 * the improvement-consent state, a fixed list of data-handling declarations and a re-onboarding
 * entry. PrivacyPage keeps three remembered flags, and two of them swap the whole page out through
 * early returns. The flow runs from this page to ConsentGate, then to OnboardingPage, then back to
 * this page. Status rows hand off to system settings through openAppSettings or
 * ImeEnableHintActivity.
 */
package com.sellatro.app.ui.pages

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import com.sellatro.app.store.TrainingConsent
import com.sellatro.app.ui.ImeEnableHintActivity
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSGlyphs
import com.sellatro.app.ui.theme.DSSpace

// 声明：「这个输入法怎么对待你的内容」一节里逐条显示的标题与正文。
private val DECLARATIONS = listOf(
    "说写内容" to
        "你说的话会发到我们的服务器做识别和润色，结果直接上屏。识别完成后，服务端不保留原始音频。",
    "录音存在哪" to
        "默认不在手机上保存录音。只有你在「实验功能」里打开「语音保存」，录音才会存进本机供你回听，随时可删，不会上传。",
    "密码框" to
        "在密码、PIN 这类输入框里说的话，一个字都不会进入任何缓存或上报——这条没有开关，恒定生效。",
    "上一句的记忆" to
        "为了让连着说的几句不被听错专名，输入法会在内存里记住刚上屏的几句话。它只在键盘运行期间存在，键盘关掉即消失，不写进手机、不上传。",
    "帮助改进输入法（可关）" to
        "开启时，你新加进词典的词会与说写记录一起匿名上报。上报前会去除手机号、身份证、邮箱、银行卡与详细地址；并且只有 3 个以上不同用户都用过的词才会被收录——你一个人用的词不会进入词库。",
    "网址与账号框" to
        "网址、账号、代码这类输入框，服务端不做上下文推断，按你说的原样识别。",
    "设备标识" to
        "登录和查询会员状态时，会附带本机系统提供的设备标识，用于判断这台设备是否领过免费试用。服务端只保存它的哈希值，不保存原文；其他请求不附带。「关于」页的设备码就是这个哈希值的末 8 位。",
    "手机型号" to
        "同样只在登录和查询会员状态时，附带手机的厂商与型号（例如「HUAWEI Mate 60」），只在后台账号列表里显示，方便排查某款机型上的问题；服务端只留最近一次的值，注销账号时删除。",
)

/**
 * Full-screen confirmation that only reports the choice. Both the scaffold's back action and the
 * "暂不" row call onCancel, and only "同意并继续" calls onAgree, so the caller decides what follows.
 */
@Composable
private fun ConsentGate(onAgree: () -> Unit, onCancel: () -> Unit) {
    PageScaffold("数据授权", onCancel) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = DSSpace.lg)
                .padding(bottom = DSSpace.section),
        ) {
            Text(
                "开始之前，请先确认",
                color = DS.label,
                fontSize = DSFont.pageTitle,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = DSSpace.lg),
            )
            Text(
                "流声需要联网完成语音识别与润色：你按下说写时录到的音频会发到我们的服务器，识别结果直接上屏，服务端不保留原始音频。\n\n" +
                    "键盘不可见时绝不录音；密码与 PIN 输入框里的内容不进入任何缓存或上报。\n\n" +
                    "「帮助改进输入法」可以随时在上一页关掉。",
                color = DS.secondaryLabel,
                fontSize = DSFont.row,
                modifier = Modifier.padding(top = DSSpace.md),
            )
            SettingsSection {
                SettingsRow("同意并继续", onClick = onAgree) {
                    RowGlyph(DSGlyphs.shield, DS.success, tint = DS.onAccent)
                }
                DSDivider(inset = DSSpace.lg)
                SettingsRow("暂不", onClick = onCancel)
            }
        }
    }
}

@Composable
fun PrivacyPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Read from TrainingConsent once, on first composition. Nothing on this page assigns it, so it
    // is display-only here, and a change made elsewhere appears only after this remembered value
    // is dropped and read again.
    var consent by remember { mutableStateOf(TrainingConsent.isEnabled(ctx)) }
    // 重新引导前先经过一次数据授权确认。
    var consentGateOpen by remember { mutableStateOf(false) }
    var showOnboarding by remember { mutableStateOf(false) }
    // The onboarding check comes before the gate check. onAgree clears the gate and sets
    // onboarding in the same step, and onFinish clears only showOnboarding, which brings the user
    // back to this page.
    if (showOnboarding) {
        OnboardingPage(onFinish = { showOnboarding = false })
        return
    }
    if (consentGateOpen) {
        ConsentGate(
            onAgree = { consentGateOpen = false; showOnboarding = true },
            onCancel = { consentGateOpen = false },
        )
        return
    }
    // 打开系统设置的 Intent 由点击回调发起。
    val micGranted = ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    // micGranted is checked again on every recomposition, but this value is remembered. Because
    // this remember sits after the early returns, its slot is dropped while the gate or onboarding
    // is shown. It is therefore recomputed when the page comes back, for example after onboarding
    // may have enabled the keyboard.
    val imeEnabled = remember { isImeEnabled(ctx) }

    PageScaffold("隐私与权限", onBack) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = DSSpace.section),
        ) {
            SettingsSection(
                "权限",
                footnote = "麦克风只在键盘可见、且你主动按下说写时采集；键盘一收起立刻停止录音。",
            ) {
                // The tap opens the app's system details page whether or not the permission is
                // granted, so the same row also serves for revoking it.
                SettingsRow(
                    title = "麦克风",
                    value = if (micGranted) "已授权" else "未授权，说写不可用",
                    onClick = { openAppSettings(ctx) },
                ) { RowGlyph(DSGlyphs.microphone, DS.warning, tint = DS.onAccent) }
                DSDivider(inset = DSSpace.lg)
                SettingsRow(
                    title = "输入法已启用",
                    value = if (imeEnabled) "已在系统输入法列表中" else "尚未启用",
                    onClick = { ImeEnableHintActivity.openImeSettings(ctx) },
                ) { RowGlyph(DSGlyphs.keyboard, DS.accent, tint = DS.onAccent) }
            }

            SettingsSection(
                "数据",
                footnote = "关掉之后，你的说写内容与新词都不再离开这台手机（云端识别与润色本身仍需联网）。",
            ) {
                // This row has no onClick. It only shows the current consent value and points to
                // where it can be changed.
                SettingsRow(
                    title = "帮助改进输入法",
                    value = if (consent) "已开启 · 在「账户 → 词典与备份」里调整"
                    else "已关闭 · 在「账户 → 词典与备份」里调整",
                ) { RowGlyph(DSGlyphs.nodes, DS.chart, tint = DS.onAccent) }
            }

            SettingsSection("这个输入法怎么对待你的内容") {
                // A divider is drawn only before entries after the first, so the eight
                // declarations get seven dividers between them and none at the edges.
                DECLARATIONS.forEachIndexed { i, (title, body) ->
                    if (i > 0) DSDivider(inset = DSSpace.lg)
                    Row(
                        modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
                    ) {
                        RowGlyph(DSGlyphs.shield, DS.success, tint = DS.onAccent)
                        // weight(1f) gives the text column the width left over after the glyph, so
                        // long bodies wrap inside the row instead of pushing past it.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                title,
                                color = DS.label,
                                fontSize = DSFont.row,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                body,
                                color = DS.secondaryLabel,
                                fontSize = DSFont.row,
                            )
                        }
                    }
                }
            }

            // 重新引导会先弹出数据授权页，确认后再进入引导。
            SettingsSection(
                "引导",
                footnote = "「重新引导」会先请你重新确认一次数据授权，再从第一步开始。",
            ) {
                // Only the gate flag is set here. The next recomposition takes the early return
                // that shows ConsentGate, and onboarding is reached only through its onAgree.
                SettingsRow(
                    title = "重新引导",
                    onClick = { consentGateOpen = true },
                ) { RowGlyph(DSGlyphs.keyboard, DS.chart, tint = DS.onAccent) }
            }
        }
    }
}

/**
 * Returns true when any input method in the enabled list belongs to this app's package. If the
 * system service cannot be cast to InputMethodManager, the result is false.
 */
private fun isImeEnabled(context: Context): Boolean {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
        as? InputMethodManager ?: return false
    return imm.enabledInputMethodList.any { it.packageName == context.packageName }
}

/**
 * Opens this app's details page in system settings, identified by a package: URI.
 * FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context passed in is not an
 * Activity.
 */
private fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
