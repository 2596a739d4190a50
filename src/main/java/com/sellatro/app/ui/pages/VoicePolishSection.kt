/*
 * Draws four settings rows inside the caller's column, with large dividers between them. Three of
 * the rows carry switches that write their MutableState and then persist the new value to
 * HoldToTalkPref or Experiments. The dialect row only shows the dialect text and passes taps to
 * onOpenDialect. The shared state lives in the MutableStates passed in, so the page that owns them
 * sees every toggle.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.HoldToTalkPref
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DSSpace

// Feature-toggle rows of the voice & polish page.
internal class VoicePolishSection(
    private val onOpenDialect: () -> Unit,
    private val ctx: Context,
    private val holdToTalk: MutableState<Boolean>,
    private val livePreview: MutableState<Boolean>,
    private val dialect: String,
    private val saveVoice: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
    SettingsRow(
        title = "按住说话",
        subtitle = "按住麦克风开始，松开上屏",
        trailing = {
            AppleSwitch(holdToTalk.value, { v ->
                holdToTalk.value = v
                HoldToTalkPref.setEnabled(ctx, v)
            })
        },
    )
    DSDivider(DSSpace.lg)
    SettingsRow(
        title = "说写实时预览",
        subtitle = "录音时在输入框预览原文",
        trailing = {
            AppleSwitch(livePreview.value, { v ->
                livePreview.value = v
                Experiments.setVoiceLivePreview(ctx, v)
            })
        },
    )
    DSDivider(DSSpace.lg)
    // dialect = tappable row → dialect preferences page
    SettingsRow(
        title = "常用口音 / 方言",
        onClick = onOpenDialect,
        trailing = { Text(dialect) },
    )
    DSDivider(DSSpace.lg)
    // Passes positional arguments: the title, the subtitle, a null third argument and a lock icon,
    // with the switch as the trailing lambda.
    SettingsRow(
        "保存语音原文",
        "录音只存本机、不上传",
        null,
        { Icon(Icons.Outlined.Lock, contentDescription = null) },
    ) {
        // Unlike the first two switches, this callback is remembered keyed on ctx, and the switch
        // uses accentSwitch colors.
        AppleSwitch(
            saveVoice.value,
            remember(ctx) {
                { v: Boolean ->
                    saveVoice.value = v
                    Experiments.setSaveVoice(ctx, v)
                }
            },
            colors = accentSwitch(),
        )
    }
    }
}
