/*
 * Renders the key-sound master switch. It mirrors the shared soundOn state and saves each change
 * through KeySoundPref. When switched on, it plays one preview using the shared scheme and volume
 * states, which this class only reads.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.sellatro.app.core.KeySound
import com.sellatro.app.store.KeySoundPref
import com.sellatro.app.ui.theme.DS
import kotlin.math.roundToInt

// 按键音总开关。
internal class KeySoundSwitch(
    private val ctx: Context,
    private val soundOn: MutableState<Boolean>,
    private val scheme: MutableState<String>,
    private val volume: MutableFloatState,
) {
    @Composable
    operator fun invoke() {
        // The float volume is rounded to the nearest whole number for the preview, so 62.5f
        // becomes 63. Switching off only saves the flag.
        AppleSwitch(
            checked = soundOn.value,
            onCheckedChange = {
                soundOn.value = it
                KeySoundPref.setEnabled(ctx, it)
                // 开启时按当前方案和音量试听一次
                if (it) KeySound.preview(ctx, scheme.value, volume.floatValue.roundToInt())
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = DS.accent,
                checkedBorderColor = DS.accent,
            ),
        )
    }
}
