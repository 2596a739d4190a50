package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun Bar(w: Dp, h: Dp, color: Color) {
    // Half the height as corner radius gives fully rounded ends. Clip precedes background so the
    // fill takes that shape; reversed, it would paint a plain rectangle.
    Box(
        Modifier
            .size(width = w, height = h)
            .clip(shape = RoundedCornerShape(h / 2))
            .background(color = color),
    )
}

// A file icon: a small tab on top of a body whose top-start corner stays square.
@Composable
private fun FileGlyph(w: Dp, bodyH: Dp, tabW: Dp, tabH: Dp, radius: Dp, color: Color) {
    // Top arrangement with start alignment and no spacing sets the tab flush on the body's
    // top-start corner, which stays square so both read as one outline.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(
            Modifier
                .size(width = tabW, height = tabH)
                .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                .background(color),
        )
        Box(
            Modifier
                .size(width = w, height = bodyH)
                .clip(
                    RoundedCornerShape(
                        topStart = 0.dp,
                        topEnd = radius,
                        bottomEnd = radius,
                        bottomStart = radius,
                    ),
                )
                .background(color),
        )
    }
}
