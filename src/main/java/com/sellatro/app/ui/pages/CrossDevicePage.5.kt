package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DSIcon

private val ACTION_D = 44.dp

// Circular icon button: filled with bg, icon tinted with tint.
@Composable private fun RoundAction(
  icon: ImageVector,
  label: String,
  bg: Color,
  tint: Color,
  onClick: () -> Unit,
) {
  // Order matters: clip comes before background so the fill is round, and clickable comes after
  // clip so its press ripple stays inside the circle instead of a square.
  Box(
    Modifier
      .size(ACTION_D)
      .clip(CircleShape)
      .background(bg)
      .clickable { onClick() },
    contentAlignment = Alignment.Center,
  ) {
    AppleIcon(icon, label, Modifier.size(DSIcon.lg), tint)
  }
}
