package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

// One row of a comparison table; the first cell is wider and bold.
@Composable
private fun CompareRow(cells: List<String>, header: Boolean, shaded: Boolean = false) {
    // Header wins over shaded. Header text is drawn in the page colour over the label colour,
    // inverting the body rows.
    val bg = if (header) DS.label else if (shaded) DS.chipBG else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = DSSpace.md, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first cell weighs 1.4 and each other cell 1, so with three cells the first takes
        // 1.4/3.4, about 41% of the width. In a header every cell is bold, not just the first.
        cells.forEachIndexed { i, c ->
            Text(
                c,
                modifier = Modifier.weight(if (i == 0) 1.4f else 1f),
                fontSize = DSFont.caption,
                fontWeight = if (header) FontWeight.Bold else if (i == 0) FontWeight.Bold else FontWeight.Normal,
                color = if (header) DS.pageBG else DS.label,
                textAlign = if (i == 0) TextAlign.Start else TextAlign.Center,
            )
        }
    }
}
