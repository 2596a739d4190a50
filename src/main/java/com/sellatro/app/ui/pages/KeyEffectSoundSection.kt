/*
 * Draws the key-sound settings card inside a Compose column: a master switch, a volume slider and
 * a row of sound chips. The caller passes in three state holders. Each control reads them to draw
 * itself and writes them on user input, and every committed change is also saved through
 * KeySoundPref. The switch gates everything below it: when it is off, the volume block drops to
 * half alpha, the slider is disabled and chip clicks are ignored. Slider drags only change state;
 * the save and one preview play happen on release, while a chip click saves and previews at once.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.core.KeySound
import com.sellatro.app.store.KeySoundPref
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlin.math.roundToInt

// "按键音"卡片（开关 / 音量推子 / 音效色板），由 KeyEffectPage 的 SettingsSection 调用。
internal class KeyEffectSoundSection(
    private val context: Context,
    private val soundOn: MutableState<Boolean>,
    private val scheme: MutableState<String>,
    private val volume: MutableFloatState,
) {
    /**
     * Being an operator, the caller can write section(scope) inside its own column. Content is
     * emitted in the order switch, divider, volume block.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // 按键音主开关
        SettingsRow("按键音") {
            // The switch sets state before persisting, so the slider and chips below recompose
            // with the new enabled flag straight away.
            Switch(
                checked = soundOn.value,
                onCheckedChange = {
                    soundOn.value = it
                    KeySoundPref.setEnabled(context, it)
                }
            )
        }

        DSDivider(DSSpace.lg)

        // 音量
        Column(
            modifier = Modifier
                .padding(horizontal = DSSpace.lg, vertical = DSSpace.md)
                .alpha(if (soundOn.value) 1f else 0.5f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("音量", color = DS.label, fontSize = DSFont.row)
                // This empty weighted box takes all leftover row width and pushes the percentage
                // text to the right edge.
                Box(Modifier.weight(1f))
                // Volume is held as a float from 0 to 100 and shown rounded, so 45.0 reads as
                // "45%".
                Text(
                    "${volume.floatValue.roundToInt()}%",
                    color = DS.secondaryLabel,
                    fontSize = DSFont.row
                )
            }
            // Snapping example: a drag to 37.6 gives 37.6 / 5 = 7.52, which rounds to 8, so the
            // value becomes 40; a drag to 37.4 gives 7.48, which rounds to 7, so the value becomes
            // 35.
            Slider(
                value = volume.floatValue,
                // 拖动中只更新本地 state（UI 即时反馈），不写 SP
                // 吸附到 5% 网格（0/5/10/.../100）
                onValueChange = remember {
                    { v: Float -> volume.floatValue = (v / 5f).roundToInt() * 5f }
                },
                enabled = soundOn.value,
                valueRange = 0f..100f,
                // 松手才持久化一次
                onValueChangeFinished = remember(context) {
                    {
                        // This reads the value at release time. It has already been snapped, so
                        // the stored and previewed volume is a whole multiple of 5.
                        KeySoundPref.setVolume(context, volume.floatValue.roundToInt())
                        // 按当前音效与音量试听一次
                        KeySound.preview(
                            context,
                            scheme.value,
                            volume.floatValue.roundToInt()
                        )
                    }
                },
                colors = keyEffectSlider()
            )

            // Caption above the chip row. It sits inside the faded column, so it dims with the
            // rest when the sound is off.
            Text(
                "音效",
                modifier = Modifier.padding(top = DSSpace.sm, bottom = DSSpace.sm),
                color = DS.secondaryLabel,
                fontSize = DSFont.caption
            )

            // 音效色板（单选 chip）
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // SCHEMES is destructured into key and label pairs. A chip is highlighted only
                // when its key equals scheme.value, so a stored scheme that matches no key
                // highlights none.
                KeySoundPref.SCHEMES.forEach { (key, label) ->
                    val isOn = key == scheme.value
                    // Clip comes before background so the fill is rounded. Padding comes after
                    // clickable, so the padded area is also tappable.
                    Text(
                        text = label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (isOn) DS.accent else DS.chipBG)
                            .clickable(
                                // soundOn=false 时锁定 chip 切换（音效受主开关管）
                                enabled = soundOn.value,
                                onClick = remember(key, context) {
                                    {
                                        // The preview is passed the clicked key directly rather
                                        // than rereading scheme.value.
                                        scheme.value = key
                                        KeySoundPref.setScheme(context, key)
                                        // 切换时即刻按当前 volume 试听
                                        KeySound.preview(context, key, volume.floatValue.roundToInt())
                                    }
                                }
                            )
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        color = if (isOn) Color.White else DS.label,
                        fontSize = DSFont.caption,
                        fontWeight = if (isOn) FontWeight.Medium else FontWeight.Normal
                    )
                }
            }
        }
    }
}
