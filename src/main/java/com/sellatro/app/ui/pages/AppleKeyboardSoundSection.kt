/*
 * Builds the key-sound block of a settings page: an on/off toggle and, only while sound is
 * enabled, a volume slider and a grid of sound-scheme chips. The three state holders belong to the
 * caller and are written here directly, so the caller sees every change. Each user action updates
 * its state first, then saves it through KeySoundPref, then plays a sample through KeySound with
 * the current scheme and volume.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.core.KeySound
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.KeySoundPref
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

/**
 * The ColumnScope receiver lets callers drop this section straight into their own settings column.
 */
@Composable
internal fun ColumnScope.AppleKeyboardSoundSection(
    context: Context,
    soundState: MutableState<Boolean>,
    schemeState: MutableState<String>,
    volumeState: MutableFloatState,
) {
    val soundOn = soundState.value
    ToggleRow(
        "按键声音",
        soundOn,
        onChange = {
            soundState.value = it
            KeySoundPref.setEnabled(context, it)
            if (it) KeySound.preview(context, schemeState.value, volumeState.floatValue.toInt())
        },
    )
    // Everything below is composed only while sound is on, so the slider and chips leave the
    // layout when it is switched off.
    if (soundState.value) {
        DSDivider(inset = 16.dp)
        Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            Row {
                AppleLabel(
                    "音量",
                    font = DSFont.Row,
                )
                // The weighted spacer pushes the percentage to the right edge of the row.
                Spacer(Modifier.weight(1f))
                // toInt truncates, so a value of 37.8 would read as 37%.
                AppleLabel(
                    "${volumeState.floatValue.toInt()}%",
                    color = DS.SecondaryLabel,
                )
            }
            // Under Compose Slider's meaning of steps, 19 inner stops over 0 to 100 give 21
            // positions five apart. Dragging only updates the state here; saving and the sample
            // wait for onValueChangeFinished.
            AppleSlider(
                value = volumeState.floatValue,
                onValueChange = { volumeState.floatValue = it },
                modifier = Modifier.testTag("apple-settings-sound-volume"),
                valueRange = 0f..100f,
                steps = 19,
                // Persist and play a preview only once the drag ends
                onValueChangeFinished = {
                    KeySoundPref.setVolume(
                        context,
                        volumeState.floatValue.toInt(),
                    )
                    KeySound.preview(context, schemeState.value, volumeState.floatValue.toInt())
                },
            )
            AppleLabel(
                "音效",
                font = DSFont.Row,
            )
            // Schemes are laid out three to a row; seven schemes, for example, give rows of 3, 3
            // and 1. Each element is destructured into a key and a display label.
            KeySoundPref.SCHEMES.chunked(3).forEach { rowSchemes ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    rowSchemes.forEach { (key, label) ->
                        AppleLabel(
                            label,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("apple-settings-sound-$key")
                                .semantics {
                                    // Marking the chip selected in semantics matches the
                                    // highlight, so tests and accessibility services can find the
                                    // active scheme.
                                    selected = schemeState.value ==
                                        key
                                }
                                .background(
                                    if (
                                        schemeState.value == key
                                    ) {
                                        // Background is applied before the padding, so the accent
                                        // fill covers the padded area of the chip.
                                        DS.Accent
                                    } else {
                                        DS.ChipBG
                                    },
                                    CircleShape,
                                )
                                .clickable {
                                    // The state is set before the sample plays, so
                                    // KeySound.preview reads the newly chosen scheme from
                                    // schemeState.
                                    schemeState.value = key
                                    KeySoundPref.setScheme(context, key)
                                    KeySound.preview(context, schemeState.value, volumeState.floatValue.toInt())
                                }
                                .padding(vertical = 7.dp),
                            color = if (
                                schemeState.value == key
                            ) {
                                // White text stands out on the accent fill of the selected chip.
                                Color.White
                            } else {
                                DS.Label
                            },
                            font = DSFont.Caption,
                            align = TextAlign.Center,
                        )
                    }
                    // Pad the last row so every chip keeps the same width
                    repeat(3 - rowSchemes.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
