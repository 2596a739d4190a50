/*
 * Draws the haptic settings block: an on/off toggle and, only while haptics are on, a divider, a
 * row with a strength label and a tier word, and a slider. The caller owns both values as Compose
 * state objects. Each user change writes that state first, so the next recomposition shows it,
 * then saves it through HapticPref. Reading the state inside invoke makes Compose redraw the block
 * when it changes.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.HapticPref
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import kotlin.Unit

/**
 * The scope parameter of invoke is not read, so the rows are emitted into whatever column calls
 * it.
 */
internal class AppleKeyboardSettingsSectionContent(
    private val ctx: Context,
    private val haptic: MutableState<Boolean>,
    private val intensity: MutableFloatState,
) {
    private fun hapticEnabled(): Boolean = haptic.value

    private fun setHapticEnabled(value: Boolean) {
        haptic.value = value
    }

    private fun intensityValue(): Float = intensity.floatValue

    private fun setIntensityValue(value: Float) {
        intensity.floatValue = value
    }

    private fun onHapticToggled(on: Boolean) {
        setHapticEnabled(on)
        HapticPref.setEnabled(ctx, on)
    }

    private fun onIntensityChanged(value: Float) {
        setIntensityValue(value)
        // Only the saved value is truncated: a slider value of 67.8 is stored as 67, while the
        // on-screen state keeps 67.8.
        HapticPref.setIntensity(ctx, value.toInt())
    }

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Haptic enable toggle.
        ToggleRow(
            label = "按键震动",
            checked = hapticEnabled(),
            onChange = { onHapticToggled(it) },
        )
        // Intensity slider — only shown when haptic is on.
        if (hapticEnabled()) {
            DSDivider(inset = 16.dp)
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    AppleLabel(text = "震动力量", font = DSFont.row)
                    // The weighted spacer takes the row's spare width, which pushes the tier word
                    // to the right edge.
                    Spacer(Modifier.weight(1f))
                    // Tiers: below 45 gives the first word, 45 up to just under 80 the second, and
                    // 80 to 100 the third. For example, 50 falls in the middle tier.
                    val v = intensityValue()
                    AppleLabel(
                        text = when {
                            v < 45f -> "轻"
                            v < 80f -> "中"
                            else -> "强"
                        },
                        color = DS.secondaryLabel,
                    )
                }
                // The range keeps every value saved from here between 30 and 100.
                AppleSlider(
                    value = intensityValue(),
                    onValueChange = { onIntensityChanged(it) },
                    range = 30f..100f,
                )
            }
        }
    }
}
