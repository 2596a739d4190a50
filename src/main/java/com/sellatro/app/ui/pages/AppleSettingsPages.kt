package com.sellatro.app.ui.pages

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.AppleAudioPrefs
import com.sellatro.app.store.DialectOutputPref
import com.sellatro.app.store.DialectPref
import com.sellatro.app.store.DictSyncPref
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.HapticPref
import com.sellatro.app.store.HoldToTalkPref
import com.sellatro.app.store.KeySoundPref
import com.sellatro.app.store.MemorySyncPref
import com.sellatro.app.store.PinyinLayoutPref
import com.sellatro.app.store.PolishStyle
import com.sellatro.app.store.PolishStylePref
import com.sellatro.app.store.TranslatePref
import com.sellatro.app.store.VoiceHostReturn
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleUiLanguage

// ═══════════════════════════════════════════════════════════════
//  「设置」各页：把 Apple* 分区拼成整页，状态在页内持有、改动即写回各自的存储。
// ═══════════════════════════════════════════════════════════════

/** 设置首页。 */
@Composable
fun AppleSettingsIndex(onBack: () -> Unit, onNavigate: (AppRoute) -> Unit) {
    val ctx = LocalContext.current
    val syncCount = listOf(MemorySyncPref.enabled(ctx), DictSyncPref.enabled(ctx)).count { it }
    PageScaffold("设置", onBack) {
        if (!hasMicPermission(ctx)) SettingsSection { AppleSettingsIndexContent(onNavigate) }
        SettingsSection { AppleSettingsInputSection(ctx, onNavigate)(this) }
        SettingsSection { AppleSettingsLanguageSection(ctx, onNavigate)(this) }
        SettingsSection { AppleSettingsPrivacySyncSection(onNavigate, syncCount)(this) }
        SettingsSection { AppleSettingsOnboardingSection(onNavigate)(this) }
    }
}

/** 键盘：布局、模糊音、震动、按键声音。 */
@Composable
fun AppleKeyboardSettings(onBack: () -> Unit, onFuzzySettings: () -> Unit, onOpenLayout: () -> Unit) {
    val ctx = LocalContext.current
    val haptic = remember { mutableStateOf(HapticPref.enabled(ctx)) }
    val intensity = remember { mutableFloatStateOf(HapticPref.intensity(ctx).toFloat()) }
    val sound = remember { mutableStateOf(KeySoundPref.enabled(ctx)) }
    val scheme = remember { mutableStateOf(KeySoundPref.scheme(ctx)) }
    val volume = remember { mutableFloatStateOf(KeySoundPref.volume(ctx).toFloat()) }
    PageScaffold("键盘", onBack) {
        SettingsSection {
            SettingsRow(title = "键盘布局", subtitle = PinyinLayoutPref.label(PinyinLayoutPref.get(ctx)), onClick = onOpenLayout)
            DSDivider(16.dp)
            SettingsRow(title = "模糊音", subtitle = null, onClick = onFuzzySettings)
        }
        SettingsSection { AppleKeyboardSettingsSectionContent(ctx, haptic, intensity)(this) }
        SettingsSection { AppleKeyboardSoundSection(ctx, sound, scheme, volume) }
    }
}

/** 键盘布局：九宫格 / 全键盘 / 14 键。 */
@Composable
fun KeyboardLayoutPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val layout = remember { mutableStateOf(PinyinLayoutPref.get(ctx)) }
    PageScaffold("键盘布局", onBack) {
        SettingsSection {
            listOf(PinyinLayoutPref.NINE, PinyinLayoutPref.FULL, PinyinLayoutPref.DUAL14).forEachIndexed { i, v ->
                if (i > 0) DSDivider(16.dp)
                ToggleRow(PinyinLayoutPref.label(v), layout.value == v, onChange = { on ->
                    if (on) { layout.value = v; PinyinLayoutPref.set(ctx, v) }
                })
            }
        }
    }
}

/** 语音输入：按住说话、边说边出字、润色风格、方言。 */
@Composable
fun AppleVoiceSettings(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val hold = remember { mutableStateOf(HoldToTalkPref.enabled(ctx)) }
    val live = remember { mutableStateOf(Experiments.voiceLivePreview(ctx)) }
    val style = remember { mutableStateOf(PolishStylePref.get(ctx)) }
    val locked = remember { mutableStateOf(false) }
    val dialect = remember { mutableStateOf(DialectPref.get(ctx)) }
    val dialectOutput = remember { mutableStateOf(DialectOutputPref.get(ctx)) }
    PageScaffold("语音输入", onBack) {
        SettingsSection { AppleVoiceSettingsRows(ctx, hold, live) }
        SettingsSection {
            AppleVoiceStyleSection(PolishStyle.entries.map { it.label to it }, ctx, style, locked)
            DSDivider(16.dp)
            AppleVoiceDialectSection(DialectPref.OPTIONS.map { it.label to it.key }, ctx, dialect, dialectOutput)
        }
    }
}

/** 语言与翻译。 */
@Composable
fun AppleLanguageSettings(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val language = remember { mutableStateOf(AppleUiLanguage.code(ctx)) }
    val changed = remember { mutableStateOf(false) }
    val target = remember { mutableStateOf(TranslatePref.target(ctx)) }
    PageScaffold("语言与翻译", onBack) {
        SettingsSection {
            AppleLanguageSettingsRow(ctx, language, changed)(this)
            DSDivider(16.dp)
            AppleTranslateTargetRow(ctx, target)(this)
        }
    }
}

/** 权限：键盘 / 麦克风 / 剪贴板。 */
@Composable
fun ApplePermissionSettings(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val mic = remember { mutableStateOf(hasMicPermission(ctx)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        mic.value = it
        if (it) VoiceHostReturn.onEnabled(ctx)
    }
    PageScaffold("权限", onBack) {
        SettingsSection { ApplePermissionRows(ctx, launcher, mic)(this) }
    }
}

/** 云同步：输入记忆与词典。 */
@Composable
fun AppleCloudSyncSettings(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val memory = remember { mutableStateOf(MemorySyncPref.enabled(ctx)) }
    val dictionary = remember { mutableStateOf(DictSyncPref.enabled(ctx)) }
    PageScaffold("云同步", onBack) {
        SettingsSection { with(AppleCloudSyncSection(ctx, memory, dictionary)) { Content() } }
    }
}

/** 实验功能：离线语音、语气词、音频、自动回到原 App。 */
@Composable
fun AppleExperimentsSettings(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val strip = remember { mutableStateOf(Experiments.stripModalParticles(ctx)) }
    val background = remember { mutableStateOf(Experiments.backgroundContext(ctx)) }
    val denoise = remember { mutableStateOf(Experiments.micDenoise(ctx)) }
    val preserve = remember { mutableStateOf(AppleAudioPrefs.preserveOutput(ctx)) }
    val bluetooth = remember { mutableStateOf(AppleAudioPrefs.bluetoothMic(ctx)) }
    val returnToHost = remember { mutableStateOf(AppleAudioPrefs.returnToHost(ctx)) }
    val btLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) { bluetooth.value = true; AppleAudioPrefs.setBluetoothMic(ctx, true) }
    }
    PageScaffold("实验功能", onBack) {
        OfflineVoiceSection()
        SettingsSection { with(AppleExperimentsFlagsSection(ctx, strip, background)) { Content() } }
        SettingsSection { with(AppleExperimentsAudioSection(ctx, btLauncher, denoise, preserve, bluetooth)) { Content() } }
        SettingsSection { with(AppleExperimentsHostReturnSection(ctx, returnToHost)) { Content() } }
    }
}
