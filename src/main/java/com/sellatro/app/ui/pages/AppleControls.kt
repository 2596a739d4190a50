package com.sellatro.app.ui.pages

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

/* ────────────────────────────────────────────────────────
   设置页控件：开关、滑块，以及带开关的整行（52dp 行高、左右 16dp，
   行间 DSDivider(16.dp)）。文字经 appleSettingsText 按界面语言显示。
────────────────────────────────────────────────────────── */

// 开关：默认强调色配色（accentSwitch）。
@Composable
fun AppleSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SwitchColors = accentSwitch(),
    interactionSource: MutableInteractionSource? = null,
) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
        interactionSource = interactionSource,
    )
}

// 滑块：强调色配色（accentSlider）；取值范围也可写作 range。
@Composable
fun AppleSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    range: ClosedFloatingPointRange<Float> = valueRange,
) {
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        valueRange = range,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        colors = accentSlider(),
    )
}

// 标题 + 可选说明 + 开关的一行；点开关回调 onChange。
@Composable
fun ToggleRow(
    label: String,
    checked: Boolean,
    description: String? = null,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            AppleLabel(appleSettingsText(label), color = DS.label, size = DSFont.row)
            if (description != null) {
                AppleLabel(appleSettingsText(description), color = DS.secondaryLabel, size = DSFont.caption)
            }
        }
        AppleSwitch(checked, onChange)
    }
}

// 实验功能的一行：标题 + 说明图标（AppExperimentPolicy.help）+ 开关。
@Composable
fun experimentRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppleLabel(appleSettingsText(title), color = DS.label, size = DSFont.row)
        ExperimentHelpInfo(title, AppExperimentPolicy.help(title))
        Spacer(Modifier.weight(1f))
        AppleSwitch(checked, onChange)
    }
}
