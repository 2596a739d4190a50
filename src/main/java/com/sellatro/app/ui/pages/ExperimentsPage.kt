/*
 * Renders the experiments settings page as toggle rows, each backed by a Compose state seeded from
 * Experiments and written back to Experiments when flipped. It also reads the region-variant and
 * format preferences from LangVariantPref, refreshes them from the account once, and re-reads them
 * after a pause. The same file holds locale option lists, a dropdown picker that matches options
 * by code, and a helper that saves a variant locally and then pushes it to the server on a
 * background thread when a token exists.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.LangVariantPref
import com.sellatro.app.ui.components.HelpBadge
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.delay

/**
 * Each pair is a locale code and its display label; VariantPicker matches the selected value
 * against the first element and shows the second.
 */
internal val ZH_VARIANTS = listOf(
    "zh-CN" to "简体中文（中国）",
    "zh-HK" to "繁体中文（中国香港）",
    "zh-TW" to "繁体中文（中国台湾）",
)
internal val EN_VARIANTS = listOf(
    "en-US" to "英语（美国）",
    "en-GB" to "英语（英国）",
    "en-AU" to "英语（澳大利亚）",
    "en-CA" to "英语（加拿大）",
)
/**
 * Format keys paired with labels, in the same code-to-label shape as the locale lists.
 */
private val FORMATS = listOf("newline" to "智能分段", "plain" to "无换行")

@Composable
fun ExperimentsPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Each remembered flag is read once when the page enters composition; the toggle callbacks
    // below update both this state and the stored setting, so the switch redraws without a
    // re-read.
    var stripModal by remember { mutableStateOf(Experiments.stripModalParticles(ctx)) }
    var bgContext by remember { mutableStateOf(Experiments.backgroundContext(ctx)) }
    var micDenoise by remember { mutableStateOf(Experiments.micDenoise(ctx)) }
    var underline by remember { mutableStateOf(Experiments.composingUnderline(ctx)) }
    // The variant values start from the local cache so something shows at once, before the account
    // refresh below runs.
    var zhV by remember { mutableStateOf(LangVariantPref.zh(ctx)) }
    var enV by remember { mutableStateOf(LangVariantPref.en(ctx)) }
    var fmtV by remember { mutableStateOf(LangVariantPref.format(ctx)) }
    // 拉云端权威值覆盖终端缓存（读取类单次）。
    LaunchedEffect(Unit) {
        // With Unit as the key this runs once per entry into composition; leaving the page cancels
        // it, including during the delay.
        LangVariantPref.refreshFromAccount(ctx)
        // After a fixed 1200 ms wait, whatever LangVariantPref now holds replaces the initially
        // cached values, so a value stored by the refresh by then shows up.
        delay(1200)
        zhV = LangVariantPref.zh(ctx); enV = LangVariantPref.en(ctx); fmtV = LangVariantPref.format(ctx)
    }
    var opusUplink by remember { mutableStateOf(Experiments.opusUplink(ctx)) }

    PageScaffold(title = "实验功能", onBack = onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection("实验功能", "先行体验的新能力，可能调整或下线。") {
                // Each callback assigns the state first, so the switch reflects the tap, then
                // persists the new value.
                ToggleWithNote("去除语气词", "Beta", "识别结果中去掉“嗯、啊”等语气词。", stripModal) {
                    stripModal = it; Experiments.setStripModalParticles(ctx, it)
                }
                ToggleWithNote("输入中下划线", "Beta", "识别中的文字显示下划线。", underline) {
                    underline = it; Experiments.setComposingUnderline(ctx, it)
                }
                ToggleWithNote("麦克风降噪", "Beta", "录音时启用降噪。", micDenoise) {
                    micDenoise = it; Experiments.setMicDenoise(ctx, it)
                }
            }
            SettingsSection("上行音频", null) {
                ToggleWithNote("Opus 压缩上行", "Beta", "以 Opus 编码上传音频，节省流量。", opusUplink) {
                    opusUplink = it; Experiments.setOpusUplink(ctx, it)
                }
            }
        }
    }
}

@Composable
private fun ToggleWithNote(title: String, badge: String, note: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
        verticalArrangement = Arrangement.spacedBy(DSSpace.xs),
        horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontSize = DSFont.row, color = DS.label)
            Box(modifier = Modifier.padding(start = 5.dp)) {
                HelpBadge(badge, title, note)
            }
            // The weighted empty box takes the leftover width, pushing the switch to the row's end
            // whatever the title length.
            Box(modifier = Modifier.weight(1f))
            AppleSwitch(checked, onCheckedChange, colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = DS.accent, checkedBorderColor = DS.accent))
        }
    }
}

/** 写本机 + 设置过则推服务端（fire-and-forget）。 */
private fun saveVariant(ctx: Context, key: String, value: String, writeLocal: () -> Unit) {
    // The local write always happens first, so the device keeps the new value even when the server
    // push is skipped or fails.
    writeLocal()
    val tok = AccountStore.token(ctx)
    // With an empty token only the local write is done.
    if (tok.isEmpty()) return
    // The call is not awaited and any Throwable is caught and dropped, so a failed push leaves the
    // server value unchanged; separate calls run on separate threads with no ordering between
    // them.
    Thread { try { AuthClient.setPref(tok, key, value) } catch (e: Throwable) {} }.start()
}

/** 指定区域变体选择器（下拉）。 */
@Composable
private fun VariantPicker(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Open state is per picker instance, so several pickers on one screen open independently.
    var open by remember { mutableStateOf(false) }
    // An unknown code is shown as-is; for example a selected "zh-SG" with ZH_VARIANTS finds no
    // match and displays "zh-SG".
    val label = options.firstOrNull { it.first == selected }?.second ?: selected
    Box {
        Row(
            modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { open = true }
                .padding(horizontal = DSSpace.sm, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, fontSize = DSFont.row, color = DS.secondaryLabel)
            AppleIcon(Icons.Outlined.KeyboardArrowDown, contentDescription = null,
                modifier = Modifier.padding(start = 2.dp).size(DSIcon.inline), tint = DS.secondaryLabel)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = DS.cardBG) {
            options.forEach { (code, name) ->
                DropdownMenuItem(text = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(name, fontSize = DSFont.row)
                        // The check mark goes only on the item whose code equals the current
                        // selection, so an unknown selection marks none.
                        if (code == selected) {
                            AppleIcon(Icons.Filled.Check, contentDescription = null,
                                modifier = Modifier.size(DSIcon.cellSlot), tint = DS.accent)
                        }
                    }
                },
                    onClick = { open = false; onSelect(code) })
            }
        }
    }
}
