/*
 * Supplies shared design-system composables: a tappable filter chip whose text, fill and border
 * colors all switch on one selected flag, and a page title that delegates to PageHeader.
 */
package com.sellatro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.ui.theme.DS

// ── Shared DS primitives ────────────────────────────────────────────────────

@Composable
fun FilterChip(label: String, selected: Boolean, onTap: () -> Unit) {
    // A selected chip gets white text on an accent fill with a matching accent border; an
    // unselected one uses label text, card background and a separator border.
    val text = if (selected) Color.White else DS.label
    val bg = if (selected) DS.accent else DS.cardBG
    val border = if (selected) DS.accent else DS.separator
    // Clip precedes background so the fill is rounded, and clickable precedes padding so taps on
    // the padding count too.
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(12.dp))
            .clickable { onTap() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = text,
        fontSize = 14.sp
    )
}

/** Page title; shows a `PageHeader` with its default settings. */
@Composable
fun PageTitle(title: String) {
    PageHeader(title)
}
