/*
 * Draws a rounded pill badge with a membership tier label and, unless compact, a tier icon. Both
 * composables get their colors and label from membershipBadgeStyle for the given tier and dark
 * flag, and draw nothing when it returns null. MembershipBadge places MembershipTierIcon before
 * the label, and the icon chooses its drawable and tint by tier.
 */
package com.sellatro.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.R
import com.sellatro.app.ime.panel.MembershipBadgePalette
import com.sellatro.app.ime.panel.membershipBadgeStyle
import com.sellatro.app.ui.theme.DS

@Composable
fun MembershipTierIcon(
    tier: String,
    dark: Boolean,
    size: Dp = 16.dp,
    tint: Color? = null,
) {
    // Only paid tiers have an icon
    if (tier != "pro" && tier != "ultra") return
    // A tier without a style draws nothing, even if it is pro or ultra.
    val palette = membershipBadgeStyle(tier, dark) ?: return
    val painter = painterResource(
        if (tier == "ultra") R.drawable.ic_member_diamond else R.drawable.ic_member_sparkle
    )
    // The ultra icon keeps its own colors
    val colorFilter = if (tier == "ultra") null else tint ?: palette.foreground
    // A null tint becomes Color.Unspecified, which Icon draws as no tint. For pro, a passed tint
    // overrides the palette foreground.
    Icon(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = colorFilter ?: Color.Unspecified,
    )
}

/**
 * By default the badge is dark when the system background is dim: a luminance of 0.2 gives dark =
 * true, and 0.8 gives false.
 */
@Composable
fun MembershipBadge(
    tier: String,
    dark: Boolean = DS.systemBackground.luminance() < 0.5f,
    compact: Boolean = false,
) {
    val palette = membershipBadgeStyle(tier, dark) ?: return
    Row(
        modifier = Modifier
            .height(20.dp)
            .background(palette.background, RoundedCornerShape(10.dp))
            .border(0.65.dp, palette.border, RoundedCornerShape(10.dp))
            .padding(horizontal = if (compact) 6.dp else 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Compact mode drops the icon and narrows the horizontal padding from 7 dp to 6 dp.
        if (!compact) {
            // Ultra gets 16 dp and pro gets 12 dp. Both fit within the 20 dp row height.
            MembershipTierIcon(tier = tier, dark = dark, size = if (tier == "ultra") 16.dp else 12.dp)
        }
        Text(
            text = palette.label,
            color = palette.foreground,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}
