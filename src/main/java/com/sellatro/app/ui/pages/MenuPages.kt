/*
 * Builds the input method's settings screens in Jetpack Compose: a hub page whose four cards only
 * call navigation callbacks, a voice-and-polish page and a dictionary-and-backup page. Each detail
 * page reads its stored preferences into remembered state when it first composes. It then hands
 * those state holders to private ColumnScope section functions. When a switch changes, the section
 * updates the state first and then writes the same value back through the matching preference
 * object, so the screen and storage agree without re-reading. Voice-learning changes run in the
 * page's coroutine scope on the IO dispatcher.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.store.PolishStyle
import com.sellatro.app.store.PersonalRankTrainer
import com.sellatro.app.store.MemorySync
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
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
    // The hub keeps no state of its own; every navigation decision belongs to the caller through
    // the four callbacks.
    PageScaffold("输入法设置", onBack) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(top = DSSpace.lg, bottom = DSSpace.section),
            verticalArrangement = Arrangement.spacedBy(DSSpace.md)
        ) {
            // Cards appear top to bottom in the order they are written here, separated by
            // DSSpace.md, and the column scrolls when they don't fit.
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

/**
 * Shared card layout for the hub: an icon tile, then a title with its subtitle, then a chevron,
 * with the whole row acting as one tap target.
 */
@Composable
private fun TaskCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // The clickable modifier wraps the entire card, so a tap on the icon, the text or the chevron
    // all call the same onClick.
    DSCard(
        modifier = Modifier.clickable { onClick() }
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Box(Modifier.size(48.dp).clip(RoundedCornerShape(16.dp)).background(DS.chipBG),
                contentAlignment = Alignment.Center) {
                AppleIcon(icon, null, Modifier.size(DSIcon.lg), DS.label)
            }
            // weight(1f) gives the text column all the width left after the 48dp tile, the 14dp
            // gaps and the chevron, which keeps the chevron at the right edge; a long subtitle
            // wraps to at most two lines.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
                Text(title, color = DS.label, fontSize = DSFont.row, fontWeight = FontWeight.Bold)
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
    // Each holder is seeded from storage only on first composition; after that, the handlers in
    // the sections change the holder, so the UI follows user taps rather than storage.
    val holdToTalk = remember { mutableStateOf(HoldToTalkPref.enabled(ctx)) }
    val livePreview = remember { mutableStateOf(Experiments.voiceLivePreview(ctx)) }
    val saveVoice = remember { mutableStateOf(Experiments.saveVoice(ctx)) }
    val polishStyle = remember { mutableStateOf(PolishStylePref.get(ctx)) }
    // 解锁状态只在首次组合时读取一次。
    val styleUnlocked = remember {
        // The result is kept as a plain Boolean rather than state, so an entitlement change while
        // this page stays in composition does not reach the style picker.
        Entitlement.canSwitchPolishStyle(Entitlement.loaded(ctx), Entitlement.isPro(ctx))
    }
    val styleLocked = remember { mutableStateOf(false) }
    val targetLang = remember { mutableStateOf(TranslatePref.target(ctx)) }
    val emojiRecommend = remember { mutableStateOf(EmojiPref.recommend(ctx)) }
    // Dialect is stored as a plain value, not state, so a change made on the dialect page shows up
    // only when this page is composed anew.
    val dialect = remember { DialectPref.get(ctx) }
    val polishFormat = remember { mutableStateOf(LangVariantPref.format(ctx)) }
    val bgContext = remember { mutableStateOf(Experiments.backgroundContext(ctx)) }
    val emojiClearedState = remember { mutableStateOf(false) }
    // The delegated var lets the LaunchedEffect below read and reset the flag, while the raw
    // MutableState goes to the emoji section. The effect is keyed on the flag: when it turns true,
    // the effect waits 2600 ms and sets it back to false. If the flag turns false earlier, the
    // running effect is cancelled and relaunched, and the relaunched effect does nothing.
    var emojiCleared by emojiClearedState
    // “已清除”提示显示 2.6 秒后自动复位
    LaunchedEffect(emojiCleared) { if (emojiCleared) { delay(2600); emojiCleared = false } }

    PageScaffold("语音与润色", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection("语音") {
                // A VoicePolishSection is built from these values, and its invoke member is called
                // with that object as receiver inside the section's content.
                with(VoicePolishSection(onOpenDialect, ctx, holdToTalk, livePreview, dialect, saveVoice)) { invoke() }
            }

            SettingsSection("AI 润色") {
                // styleLocked is shared as a MutableState, so the picker and the row subtitle read
                // the same holder, while styleUnlocked is passed by value.
                voicePolishStyleSection(ctx, polishStyle, styleUnlocked, styleLocked, polishFormat, targetLang, bgContext)
            }

            SettingsSection("表情") {
                voicePolishEmojiSection(ctx, emojiRecommend, emojiClearedState)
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
    val scope = rememberCoroutineScope()
    // Voice learning has no preference of its own here; it counts as on exactly when
    // RankModelStore lists LearningSource.VOICE among the enabled sources.
    val voiceLearn = remember {
        mutableStateOf(RankModelStore.enabledSources(ctx).contains(LearningSource.VOICE))
    }
    val federated = remember { mutableStateOf(ParticipationPref.isEnabled(ctx)) }
    val trainingOn = remember { mutableStateOf(TrainingConsent.isEnabled(ctx)) }
    val dictReportOn = remember { mutableStateOf(DictReportPref.enabled(ctx)) }
    val dictSync = remember { mutableStateOf(DictSyncPref.enabled(ctx)) }
    val memorySync = remember { mutableStateOf(MemorySyncPref.enabled(ctx)) }

    PageScaffold("词典与备份", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection("本机学习") {
                dictionaryLocalLearnSection(scope, ctx, voiceLearn)
            }
            SettingsSection("共享改进") {
                dictionarySharedSection(ctx, federated, dictReportOn, trainingOn)
            }
            SettingsSection(
                "云端备份",
                footer = "开启后随账号存云端，换机、重装、更新都不丢。" +
                    "默认关闭，关闭只停止上传。"
            ) {
                dictionaryCloudSection(ctx, dictSync, memorySync)
            }
        }
    }
}

/** 润色：风格（非会员锁定）、输出格式、翻译目标、参考前文。 */
@Composable
private fun ColumnScope.voicePolishStyleSection(
    ctx: Context, polishStyle: MutableState<PolishStyle>, styleUnlocked: Boolean, styleLocked: MutableState<Boolean>,
    polishFormat: MutableState<String>, targetLang: MutableState<String>, bgContext: MutableState<Boolean>,
) {
    // The subtitle shows the upgrade hint only while styleLocked holds true; it starts false, and
    // the picker receives both the lock holder and the unlock flag.
    SettingsRow("润色风格", if (styleLocked.value) "升级 Pro 后可切换风格" else null, trailing = { PolishStylePicker(ctx, polishStyle, styleUnlocked, styleLocked)() })
    DSDivider(DSSpace.lg)
    // Each picker is constructed with the context and its state holder and then invoked inside the
    // trailing slot, so the chosen value lives in state owned by VoicePolishPage.
    SettingsRow("输出格式", trailing = { PolishFormatPicker(ctx, polishFormat)() })
    DSDivider(DSSpace.lg)
    SettingsRow("翻译目标语言", trailing = { TargetLangPicker(ctx, targetLang)() })
    DSDivider(DSSpace.lg)
    SettingsRow("参考前文润色", "前文会发给润色服务，回复更连贯", trailing = { BackgroundContextSwitch(ctx, bgContext)() })
}

/** 表情：推荐开关与清除使用记录。 */
@Composable
private fun ColumnScope.voicePolishEmojiSection(ctx: Context, emojiRecommend: MutableState<Boolean>, emojiCleared: MutableState<Boolean>) {
    // The handler sets the state before calling EmojiPref.setRecommend with the same value, so the
    // switch moves at once whatever the store does.
    SettingsRow("表情推荐", "按说话内容推荐表情", trailing = {
        AppleSwitch(checked = emojiRecommend.value, onCheckedChange = { emojiRecommend.value = it; EmojiPref.setRecommend(ctx, it) }, colors = accentSwitch())
    })
}

/** 本机学习：用语音历史优化候选。 */
@Composable
private fun ColumnScope.dictionaryLocalLearnSection(scope: CoroutineScope, ctx: Context, voiceLearn: MutableState<Boolean>) {
    // The switch state flips on the UI thread straight away, while enabling or forgetting the
    // voice source runs on Dispatchers.IO. Because the scope comes from rememberCoroutineScope,
    // leaving the page cancels any of this work still running.
    SettingsRow("用语音历史优化候选", "只在本机学习说过的词和搭配", trailing = {
        AppleSwitch(checked = voiceLearn.value, onCheckedChange = { on ->
            voiceLearn.value = on
            scope.launch(Dispatchers.IO) {
                if (on) PersonalRankTrainer.enableSource(ctx, LearningSource.VOICE)
                else PersonalRankTrainer.forgetSource(ctx, LearningSource.VOICE)
            }
        }, colors = accentSwitch())
    })
}

/** 共享改进：排序模型更新、分享常选词、帮助改进输入法。 */
@Composable
private fun ColumnScope.dictionarySharedSection(
    ctx: Context, federated: MutableState<Boolean>, dictReportOn: MutableState<Boolean>, trainingOn: MutableState<Boolean>,
) {
    // These three switches are independent of each other, and each follows the same pattern:
    // update the state, then store the value through its own preference object.
    SettingsRow("共享排序模型更新", "不含聊天正文", trailing = {
        AppleSwitch(checked = federated.value, onCheckedChange = { on -> federated.value = on; ParticipationPref.setEnabled(ctx, on) }, colors = accentSwitch())
    })
    DSDivider(DSSpace.lg)
    SettingsRow("分享常选词", "不含前后文", trailing = {
        AppleSwitch(checked = dictReportOn.value, onCheckedChange = { on -> dictReportOn.value = on; DictReportPref.setEnabled(ctx, on) }, colors = accentSwitch())
    })
    DSDivider(DSSpace.lg)
    SettingsRow("帮助改进输入法", "新加的词匿名上报，不含聊天正文", trailing = {
        AppleSwitch(checked = trainingOn.value, onCheckedChange = { on -> trainingOn.value = on; TrainingConsent.setEnabled(ctx, on) }, colors = accentSwitch())
    })
}

/** 云端备份：词典与输入记忆；开启时立即拉取一次。 */
@Composable
private fun ColumnScope.dictionaryCloudSection(ctx: Context, dictSync: MutableState<Boolean>, memorySync: MutableState<Boolean>) {
    // Turning the switch on stores true and only then calls MemorySync.forcePull. Turning it off
    // stores false and makes no call to MemorySync.
    SettingsRow("词典云同步", trailing = {
        AppleSwitch(checked = dictSync.value, onCheckedChange = { on ->
            dictSync.value = on; DictSyncPref.setEnabled(ctx, on); if (on) MemorySync.forcePull(ctx)
        }, colors = accentSwitch())
    })
    DSDivider(DSSpace.lg)
    // This switch calls the same MemorySync.forcePull as dictionary sync, so enabling either of
    // the two switches triggers a pull.
    SettingsRow("输入记忆云备份", trailing = {
        AppleSwitch(checked = memorySync.value, onCheckedChange = { on ->
            memorySync.value = on; MemorySyncPref.setEnabled(ctx, on); if (on) MemorySync.forcePull(ctx)
        }, colors = accentSwitch())
    })
}
