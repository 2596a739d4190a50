package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Mock of the system keyboard: three key rows plus a bottom row with the space bar.
@Composable
private fun SysKeyboard() {
    val keyColor = Color.White
    val sysBg    = Color(0xFFD9DCE1)

    // All four rows carry weight 1f, so each gets a quarter of the height left after 13dp of
    // vertical padding and three 7dp gaps.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(sysBg)
            .padding(start = 5.dp, top = 9.dp, end = 5.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        SysKeyRow(10, false, Modifier.weight(1f))
        SysKeyRow(9,  false, Modifier.weight(1f))
        SysKeyRow(7,  true,  Modifier.weight(1f))
        // Bottom row
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // The two outer keys mirror each other at weight 1.5f and use a darker grey than
            // keyColor.
            Box(Modifier.fillMaxHeight().weight(1.5f).background(Color(0xFFB8BDC5), RoundedCornerShape(5.dp)))
            Box(Modifier.fillMaxHeight().weight(1f).background(keyColor, RoundedCornerShape(5.dp)))
            // Weights in this row sum to 10, so the space bar gets half the width left after the
            // four 5dp gaps.
            Box(Modifier.fillMaxHeight().weight(5f).background(keyColor, RoundedCornerShape(5.dp)))
            Box(Modifier.fillMaxHeight().weight(1f).background(keyColor, RoundedCornerShape(5.dp)))
            Box(Modifier.fillMaxHeight().weight(1.5f).background(Color(0xFFB8BDC5), RoundedCornerShape(5.dp)))
        }
    }
}
