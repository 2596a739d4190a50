package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.DS

private val LINE_W = 1.5.dp
/**
 * Widest part of the laptop; the 112dp screen and 124dp base sit centered above this lip.
 */
private val LAPTOP_LIP_W = 126.dp

// Laptop illustration: a scaled column with a screen panel, a base and a lip bar.
@Composable
private fun Laptop(line: Color, scale: Float, textAlpha: Float, fileAlpha: Float) {
    // graphicsLayer scales only the drawing, around the center by default, so the layout keeps its
    // 126dp width as scale changes.
    Column(
        modifier = Modifier.width(LAPTOP_LIP_W).graphicsLayer { scaleX = scale; scaleY = scale },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(112.dp, 68.dp).clip(RoundedCornerShape(10.dp))
                .background(DS.cardBG).border(LINE_W, line, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) { ScreenContent(line, textAlpha, fileAlpha, 42.dp, 26.dp, 1.15f, 0.dp) }
        // clip and border get the same shape so the outline follows the rounded bottom corners.
        Box(
            modifier = Modifier.size(124.dp, 9.dp)
                .clip(RoundedCornerShape(topStart = 1.dp, topEnd = 1.dp, bottomStart = 6.dp, bottomEnd = 6.dp))
                .background(DS.cardBG).border(LINE_W, line, RoundedCornerShape(topStart = 1.dp, topEnd = 1.dp, bottomStart = 6.dp, bottomEnd = 6.dp)),
            contentAlignment = Alignment.Center
        ) { Bar(24.dp, LINE_W, DS.tertiaryLabel) }
        Bar(LAPTOP_LIP_W, 3.dp, line)
    }
}
