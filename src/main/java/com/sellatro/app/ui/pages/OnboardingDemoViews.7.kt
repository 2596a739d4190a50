package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Row of system key mocks: n plain keys, framed by a wide grey key on each side when wide is set.
@Composable
private fun SysKeyRow(n: Int, wide: Boolean, modifier: Modifier) {
    // Plain keys weigh 1 and wide keys 1.5 of the width left after the 5dp gaps. With n = 7 and
    // wide set, the total weight is 10, so a plain key gets a tenth and a wide key 15%.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (wide) Box(Modifier.weight(1.5f).fillMaxHeight().background(Color(0xFFB8BDC5), RoundedCornerShape(5.dp)))
        // An n of zero or less adds no plain keys.
        repeat(n) {
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .shadow(0.5.dp, RoundedCornerShape(5.dp))
                    .background(Color.White, RoundedCornerShape(5.dp)),
            )
        }
        if (wide) Box(Modifier.weight(1.5f).fillMaxHeight().background(Color(0xFFB8BDC5), RoundedCornerShape(5.dp)))
    }
}
