/*
 * Shows a haptic on/off switch row above a discrete slider that picks an index into
 * HapticPref.LEVELS, with a row of level labels beneath it. Dragging the slider updates the shared
 * level state and previews the vibration each time the index changes. The intensity is saved only
 * when the drag ends. While the switch is off, the slider is disabled and drawn at half opacity.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import com.sellatro.app.core.Haptics
import com.sellatro.app.store.HapticPref
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlin.math.roundToInt

/** 触感强度行与滑杆内容（位于 SettingsSection 内）。 */
@Composable
internal fun ColumnScope.HapticSliderContent(ctx: Context, hapticOn: MutableState<Boolean>, level: MutableIntState) {
    // The switch stores HapticPref.enabled (what Haptics.keyTap reads); the level's intensity
    // stays stored, so switching back on restores it.
    SettingsRow("触感强度", trailing = {
        AppleSwitch(
            checked = hapticOn.value,
            onCheckedChange = {
                hapticOn.value = it
                HapticPref.setEnabled(ctx, it)
            },
        )
    })
    DSDivider(DSSpace.lg)
    Column(
        modifier = Modifier
            .padding(horizontal = DSSpace.lg, vertical = DSSpace.md)
            .alpha(if (hapticOn.value) 1f else 0.5f)
    ) {
        // The value is a level index, not an intensity. With steps = size - 2, there is one stop
        // per level: for example, 5 levels give the range 0f..4f, and 3 inner steps give stops at
        // 0, 1, 2, 3 and 4.
        Slider(
            value = level.intValue.toFloat(),
            onValueChange = {
                val next = it.roundToInt().coerceIn(0, HapticPref.LEVELS.size - 1)
                // 只在档位变化时更新并预览
                if (next != level.intValue) {
                    level.intValue = next
                    // The preview plays the mapped intensity without saving it. Saving waits for
                    // onValueChangeFinished, so a drag across several stops writes the preference
                    // once.
                    Haptics.preview(ctx, HapticPref.intensityOf(next))
                }
            },
            enabled = hapticOn.value,
            valueRange = 0f..(HapticPref.LEVELS.size - 1).toFloat(),
            steps = HapticPref.LEVELS.size - 2,
            onValueChangeFinished = {
                HapticPref.setIntensity(ctx, HapticPref.intensityOf(level.intValue))
            },
            colors = keyEffectSlider(),
        )
        // SpaceBetween spreads the labels from edge to edge, matching the evenly spaced slider
        // stops.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The label at the current level index is drawn in medium weight. It gets the accent
            // colour only while haptics are on; otherwise every label uses the secondary colour.
            HapticPref.LEVEL_LABELS.forEachIndexed { i, label ->
                Text(
                    label,
                    fontSize = DSFont.caption,
                    fontWeight = if (i == level.intValue) FontWeight.Medium else FontWeight.Normal,
                    color = if (hapticOn.value && i == level.intValue) DS.accent else DS.secondaryLabel,
                )
            }
        }
    }
}
