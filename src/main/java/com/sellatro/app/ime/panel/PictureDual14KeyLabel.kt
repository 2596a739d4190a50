/*
 * Draws one Dual14 picture-keyboard key label: the string at keyIndex in labels, drawn in the
 * theme's card ink at 20sp, normal weight, and tagged with the key code so tests can find each
 * key's label.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.HarmonyKeyText

// Key label content, nudged down by a fraction of the key size.
@Composable
internal fun BoxScope.PictureDual14KeyLabel(
    labels: List<String>,
    keyIndex: Int,
    theme: KbTheme,
    geometry: PictureKeyboardMetrics.Dual14,
    code: String
) {
    // labels must contain keyIndex or the lookup throws; with geometry.key of 100 the label sits
    // 6.5dp lower.
    HarmonyKeyText(
        text = labels[keyIndex],
        modifier = Modifier
            .offset(y = (geometry.key * 0.065f).dp)
            .testTag("picture-dual14-label-$code"),
        color = theme.cardInk,
        fontSize = 20.sp,
        fontWeight = FontWeight.Normal
    )
}
