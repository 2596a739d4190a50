/*
 * Two settings-row composables. ExperimentHelpInfo draws a tinted info symbol on a canvas, and
 * tapping it sets a remembered open flag. While that flag is true a help dialog shows the title
 * and message, and dismissing the dialog clears the flag. ExperimentDestructiveRow is a full-width
 * tappable row that shows its title in the danger color.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.sellatro.app.R
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

const val APP_EXPERIMENT_INFO_POINTS = 15f

@Composable
fun ExperimentHelpInfo(title: String, message: String) {
    // Kept across recompositions by remember, so the dialog stays open until its dismiss callback
    // sets the flag back to false.
    var open by remember { mutableStateOf(false) }
    val tint = DS.secondaryLabel
    val painter = painterResource(R.drawable.apple_app_phase7_info_circle_15_regular)
    Canvas(
        modifier = Modifier
            .padding(start = 6.dp)
            .size(17.666667.dp, 17.dp)
            .clickable { open = true }
            .testTag("app-experiment-help-$title")
            .semantics {
                // The title is part of the description, so each help icon is announced separately
                // by screen readers.
                contentDescription = "查看$title 说明"
            },
    ) {
        // Center the 22x21 dp symbol inside the canvas.
        val dx = (size.width - 22.dp.toPx()) / 2
        // The canvas is smaller than the symbol, so both offsets are negative. For example, dx =
        // (17.67 − 22) / 2 ≈ −2.17 dp and dy = (17 − 21) / 2 = −2 dp, so the symbol spills evenly
        // past every edge.
        val dy = (size.height - 21.dp.toPx()) / 2
        translate(left = dx, top = dy) {
            with(painter) {
                // The tint filter recolors the drawable to the secondary label color at draw time.
                draw(Size(22.dp.toPx(), 21.dp.toPx()), colorFilter = ColorFilter.tint(tint))
            }
        }
    }
    if (open) AppleSettingsHelpDialog(title, message, "知道了", true) { open = false }
}

@Composable
fun ExperimentDestructiveRow(title: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .testTag("app-destructive-$title"),
        contentAlignment = Alignment.CenterStart,
    ) {
        AppleLabel(title, color = DS.danger, fontSize = DSFont.row)
    }
}
