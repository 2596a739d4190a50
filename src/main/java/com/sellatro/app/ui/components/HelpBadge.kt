/*
 * Draws a small tappable circular badge and, while a local flag is set, an alert dialog with a
 * title and explanatory text. Tapping the badge sets the flag, and dismissing the dialog or
 * pressing OK clears it.
 */
package com.sellatro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

/**
 * A small circular badge showing [label]; tapping it opens a dialog
 * with [title] and [text].
 */
@Composable
fun HelpBadge(label: String, title: String, text: String, modifier: Modifier = Modifier.Companion) {
    // Held with remember, so each badge instance keeps its own flag across recompositions, but it
    // resets if the badge leaves the composition.
    var open by remember { mutableStateOf(false) }

    // Modifier order matters here. Padding comes before size, so the 4dp gap sits outside the 16dp
    // circle. Clip precedes background and clickable, so both the fill and the touch ripple stay
    // circular.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .padding(start = 4.dp)
            .offset(y = (-4).dp)
            .size(16.dp)
            .clip(CircleShape)
            .background(DS.label)
            .clickable(onClick = { open = true })
    ) {
        // The line height equals the 10sp font size and font padding is turned off, so the glyph
        // stays vertically centred in the 16dp circle without extra top or bottom space.
        Text(
            label,
            style = TextStyle(
                color = DS.cardBG,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 10.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }

    // The dialog is composed only while the flag is true. A back press, an outside tap and the OK
    // button all clear it.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("OK") } },
            title = {
                Text(
                    text = title,
                    fontSize = DSFont.row,
                    fontWeight = FontWeight.SemiBold
                )
            },
            text = {
                Text(
                    text = text,
                    fontSize = DSFont.caption,
                    color = DS.secondaryLabel
                )
            },
            containerColor = DS.cardBG,
        )
    }
}
