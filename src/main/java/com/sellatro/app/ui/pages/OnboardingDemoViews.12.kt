package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.AppleIcon

/**
 * Alpha byte FF makes the disc fully opaque, so content behind it never shows through.
 */
private val OnbCapsule = Color(0xFF222522)

// Circular dark disc with a white microphone icon, used in the onboarding demo.
@Composable
private fun MicDisc() {
    // Size comes before background, so the circle fills exactly the 46dp box, and the icon is
    // centred inside it.
    Box(
        Modifier
            .size(46.dp)
            .background(OnbCapsule, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        AppleIcon(
            Icons.Outlined.Mic,
            null,
            Modifier.size(DS_ICON_LG),
            tint = Color.White
        )
    }
}
