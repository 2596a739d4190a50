package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleLabel

private val OnbCapsule = Color(0xFF222522)

// A row-style picker item: a label beside a small circular marker that shows whether the item is checked.
@Composable
private fun PickerRow(label: String, checked: Boolean, hot: Boolean) {
    // hot changes only the background tint, so the row's size does not change.
    Row(
        Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(if (hot) Color(0xFFF0F2EF) else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The 7dp dot is half the 14dp ring and is centred inside it; it is drawn only when
        // checked, in the same colour as the checked ring, so an unchecked marker stays a hollow
        // grey circle.
        Box(
            Modifier.size(14.dp).border(1.6.dp, if (checked) OnbCapsule else Color(0xFF9A9E98), CircleShape),
            contentAlignment = Alignment.Center
        ) { if (checked) Box(Modifier.size(7.dp).background(OnbCapsule, CircleShape)) }
        // One line keeps long labels inside the fixed 34dp row height.
        AppleLabel(label, color = Color(0xFF1A1A1A), fontSize = 11.sp, maxLines = 1)
    }
}
