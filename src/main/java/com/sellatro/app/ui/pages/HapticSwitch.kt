/*
 * Renders the vibration master switch. The toggle writes the shared hapticOn state, then saves the
 * choice through HapticPref. When switched on, it plays a preview at the intensity that HapticPref
 * maps from the shared level state. This class only reads level.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.sellatro.app.core.Haptics
import com.sellatro.app.store.HapticPref
import com.sellatro.app.ui.theme.DS

// 震动总开关。
internal class HapticSwitch(
    private val ctx: Context,
    private val hapticOn: MutableState<Boolean>,
    private val level: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // Switching off updates and saves the flag, and no preview plays.
        AppleSwitch(
            checked = hapticOn.value,
            onCheckedChange = {
                hapticOn.value = it
                HapticPref.setEnabled(ctx, it)
                // 开启时按当前强度试一下
                if (it) Haptics.preview(ctx, HapticPref.intensityOf(level.intValue))
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = DS.accent,
                checkedBorderColor = DS.accent,
            ),
        )
    }
}
