package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

import com.sellatro.app.learn.LearningSource
import com.sellatro.app.store.DialectPref
import com.sellatro.app.store.DictReportPref
import com.sellatro.app.store.DictSyncPref
import com.sellatro.app.store.EmojiPref
import com.sellatro.app.store.Entitlement
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.HoldToTalkPref
import com.sellatro.app.store.LangVariantPref
import com.sellatro.app.store.MemorySyncPref
import com.sellatro.app.store.ParticipationPref
import com.sellatro.app.store.PolishStylePref
import com.sellatro.app.store.RankModelStore
import com.sellatro.app.store.TrainingConsent
import com.sellatro.app.store.TranslatePref
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.components.DSChevron
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace

// ============================================================================
// SettingsHubPage — 输入法设置首页。按任务域拆分入口，避免把本机
// 开关、拼音词库、云备份和跨设备能力堆在同一个页面里。
// ============================================================================
/**
 * 用途：展示各设置分组的入口卡片。
 * 参数：回调打开任务分组页面。
 * 返回值：无（Compose UI）。
 */
@Composable
fun SettingsHubPage(
    onBack: () -> Unit,
    onOpenInputKeyboard: () -> Unit,
    onOpenVoicePolish: () -> Unit,
    onOpenDictionaryBackup: () -> Unit,
    onOpenCrossDevice: () -> Unit,
) {
    PageScaffold("输入法设置", onBack) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(top = DSSpace.lg, bottom = DSSpace.section),
            verticalArrangement = Arrangement.spacedBy(DSSpace.md)
        ) {
            TaskCard(
                Icons.Outlined.Keyboard,
                "输入与键盘",
                "九宫格 / 全键盘、按键反馈、拼音",
                onOpenInputKeyboard
            )
            TaskCard(
                Icons.Outlined.GraphicEq,
                "语音与润色",
                "说话方式、实时预览和润色风格",
                onOpenVoicePolish
            )
            TaskCard(
                Icons.Outlined.MenuBook,
                "词典与备份",
                "改进词库与云端备份",
                onOpenDictionaryBackup
            )
            TaskCard(
                Icons.Outlined.Devices,
                "跨设备粘贴与传送文件",
                "在电脑和手机之间复制粘贴、互传文件",
                onOpenCrossDevice
            )
        }
    }
}

@Composable
private fun TaskCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // The click is on the card's modifier, so the whole card, not just the chevron, is the tap
    // target.
    DSCard(
        modifier = Modifier.clickable { onClick() }
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.size(48.dp).clip(RoundedCornerShape(16.dp)).background(DS.chipBG),
                contentAlignment = Alignment.Center) {
                // A null content description leaves the icon decorative; the title and subtitle
                // carry the meaning for screen readers.
                AppleIcon(icon, null, Modifier.size(DSIcon.lg), DS.label)
            }
            // weight(1f) gives the text all remaining width, keeping the chevron pinned to the end
            // edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
                Text(title, color = DS.label, fontSize = DSFont.row, fontWeight = FontWeight.Bold)
                // Capped at two lines so a long subtitle cannot make one card taller than the
                // rest.
                Text(
                    subtitle, color = DS.secondaryLabel, fontSize = DSFont.caption,
                    maxLines = 2
                )
            }
            DSChevron()
        }
    }
}

// ============================================================================
// VoicePolishPage — 按使用心智重新分组：先管理“说话”，再管理“输出风格”，
// 最后是表情。
// ============================================================================
/**
 * 用途：展示语音与润色分组（语音 / AI 润色 / 表情）。
 * 参数：回调打开方言页。
 * 返回值：无（Compose UI）。
 */
@Composable
fun VoicePolishPage(onBack: () -> Unit, onOpenDialect: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Each preference is read once when the page enters composition and then held as local state.
    // Sections write through the setters passed to them, so changes made elsewhere while this page
    // stays shown are not reflected.
    var holdToTalk by remember { mutableStateOf(HoldToTalkPref.enabled(ctx)) }
    var livePreview by remember { mutableStateOf(Experiments.voiceLivePreview(ctx)) }
    var saveVoice by remember { mutableStateOf(Experiments.saveVoice(ctx)) }
    var polishStyle by remember { mutableStateOf(PolishStylePref.get(ctx)) }
    // 解锁状态只在首次组合时读取一次。
    val styleUnlocked = remember {
        Entitlement.canSwitchPolishStyle(Entitlement.loaded(ctx), Entitlement.isPro(ctx))
    }
    // Starts false on every entry to the page; only the style section flips it through the
    // callback.
    var styleLocked by remember { mutableStateOf(false) }
    var targetLang by remember { mutableStateOf(TranslatePref.target(ctx)) }
    var emojiRecommend by remember { mutableStateOf(EmojiPref.recommend(ctx)) }
    // There is no setter here; the dialect is changed on the page opened by onOpenDialect, and
    // this value is re-read only when the page composes anew.
    val dialect = remember { DialectPref.get(ctx) }
    var polishFormat by remember { mutableStateOf(LangVariantPref.format(ctx)) }
    var bgContext by remember { mutableStateOf(Experiments.backgroundContext(ctx)) }
    // The effect below is keyed on this flag, so setting it to true again while it is already true
    // does not restart the 2.6 s timer; only a true-to-false-to-true change starts a new
    // countdown.
    var emojiCleared by remember { mutableStateOf(false) }
    // “已清除”提示显示 2.6 秒后自动复位
    LaunchedEffect(emojiCleared) { if (emojiCleared) { delay(2600); emojiCleared = false } }

    PageScaffold("语音与润色", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection("语音") {
                // Arguments are positional and several have the same type (two Booleans, two
                // Boolean setters), so a reordered call still compiles while wiring state to the
                // wrong switch. Keep the order in step with the callee's parameter list.
                voicePolishVoiceSection(
                    onOpenDialect,
                    ctx,
                    holdToTalk,
                    livePreview,
                    { holdToTalk = it },
                    { livePreview = it },
                    dialect,
                    saveVoice,
                    { saveVoice = it }
                )
            }

            SettingsSection("AI 润色") {
                // Same positional-order rule as above: each value must sit next to its own setter.
                voicePolishStyleSection(
                    ctx,
                    polishStyle,
                    styleUnlocked,
                    styleLocked,
                    { styleLocked = it },
                    { polishStyle = it },
                    polishFormat,
                    { polishFormat = it },
                    targetLang,
                    { targetLang = it },
                    bgContext,
                    { bgContext = it }
                )
            }

            SettingsSection("表情") {
                voicePolishEmojiSection(ctx, emojiRecommend, { emojiRecommend = it }, emojiCleared)
            }
        }
    }
}


/**
 * 用途：展示词典与备份分组（本机学习 / 共享改进 / 云端备份）。
 * 参数：onBack 返回。
 * 返回值：无（Compose UI）。
 */
@Composable
fun DictionaryBackupPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    var voiceLearn by remember {
        // The switch reflects only whether VOICE is among the enabled learning sources; other
        // sources are not shown here.
        mutableStateOf(RankModelStore.enabledSources(ctx).contains(LearningSource.VOICE))
    }
    var federated by remember { mutableStateOf(ParticipationPref.isEnabled(ctx)) }
    var trainingOn by remember { mutableStateOf(TrainingConsent.isEnabled(ctx)) }
    var dictReportOn by remember { mutableStateOf(DictReportPref.enabled(ctx)) }
    var dictSync by remember { mutableStateOf(DictSyncPref.enabled(ctx)) }
    var memorySync by remember { mutableStateOf(MemorySyncPref.enabled(ctx)) }

    PageScaffold("词典与备份", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection("本机学习") {
                dictionaryLocalLearnSection(scope, ctx, voiceLearn, { voiceLearn = it })
            }
            SettingsSection("共享改进") {
                dictionarySharedSection(
                    ctx,
                    federated,
                    { federated = it },
                    dictReportOn,
                    { dictReportOn = it },
                    trainingOn,
                    { trainingOn = it }
                )
            }
            SettingsSection(
                "云端备份",
                footer = "开启后随账号存云端，换机、重装、更新都不丢。" +
                    "默认关闭，关闭只停止上传。"
            ) {
                dictionaryCloudSection(ctx, dictSync, { dictSync = it }, memorySync, { memorySync = it })
            }
        }
    }
}
