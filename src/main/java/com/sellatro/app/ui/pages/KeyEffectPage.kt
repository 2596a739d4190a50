/*
 * Builds the key-effect settings screen by reading the current sound, haptic, bubble and
 * candidate-size preferences once into remembered Compose state and passing each holder to a
 * section composable. The ringer mode is also read once, so a warning under the sound section
 * appears only while sound is on and the ringer is not normal. All sections stack in a scrolling
 * column inside the page scaffold, which owns the back action.
 */
package com.sellatro.app.ui.pages

import android.media.AudioManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.store.CandFontPref
import com.sellatro.app.store.HapticPref
import com.sellatro.app.store.KeyBubblePref
import com.sellatro.app.store.KeySoundPref
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

/**
 * 「按键效果」二级页：声音、触感、按键气泡与候选字号四个分区，
 * 每个分区一个 [SettingsSection]。
 */
@Composable
fun KeyEffectPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // —— 声音 ——
    val soundEnabled = remember { mutableStateOf(KeySoundPref.enabled(ctx)) }
    // The stored volume is converted to Float so it can back a slider directly; float state avoids
    // boxing on every change.
    val soundVolume = remember { mutableFloatStateOf(KeySoundPref.volume(ctx).toFloat()) }
    val soundScheme = remember { mutableStateOf(KeySoundPref.scheme(ctx)) }
    // —— 触感 ——
    val hapticsEnabled = remember { mutableStateOf(HapticPref.enabled(ctx)) }
    // The stored intensity is mapped through HapticPref.levelOf, so this state holds a level index
    // rather than the raw intensity.
    val hapticLevel = remember { mutableIntStateOf(HapticPref.levelOf(HapticPref.intensity(ctx))) }
    // —— 气泡 / 候选字号 ——
    val bubbleEnabled = remember { mutableStateOf(KeyBubblePref.enabled(ctx)) }
    val candLevel = remember { mutableIntStateOf(CandFontPref.level(ctx)) }
    // 铃声模式不是正常模式（静音/振动）时按键音不会响；查询失败时按非静音处理。
    val isRingerSilent = remember {
        // Remembered without keys, so changing the ringer while this page stays composed does not
        // update the warning until the page is recomposed from scratch.
        runCatching {
            ctx.getSystemService(AudioManager::class.java).ringerMode !=
                2 // AudioManager.RINGER_MODE_NORMAL
        }.getOrDefault(false)
    }

    PageScaffold("按键效果", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            // KeyEffectSoundSection returns a function that is applied to this section's receiver,
            // so its rows render inside the section body.
            SettingsSection(
                "声音",
                "如果没听到按键声音，用手机音量键调高媒体音量；静音和振动模式下不发声。",
            ) { KeyEffectSoundSection(ctx, soundEnabled, soundScheme, soundVolume)(this) }
            // Reading soundEnabled.value here makes the warning appear or vanish as soon as the
            // sound toggle changes.
            if (soundEnabled.value && isRingerSilent) {
                Text(
                    text = "手机处于静音模式，按键音不会响。关闭静音后即可听到。",
                    color = Color(0xFFD97706),
                    fontSize = DSFont.caption,
                    modifier = Modifier.padding(horizontal = DSSpace.page + DSSpace.lg, vertical = DSSpace.xs),
                )
            }
            SettingsSection("触感") { HapticSliderContent(ctx, hapticsEnabled, hapticLevel) }
            SettingsSection { BubbleSettingRow(ctx, bubbleEnabled) }
            SettingsSection { with(CandidateSizeContent(ctx, candLevel)) { invoke() } }
        }
    }
}

/** 按键效果页滑块的配色。 */
@Composable
internal fun keyEffectSlider(): SliderColors = SliderDefaults.colors(
    thumbColor = Color.White,
    activeTrackColor = DS.accent,
    activeTickColor = Color.Transparent,
    inactiveTrackColor = DS.chipBG,
    inactiveTickColor = Color.Transparent,
)
