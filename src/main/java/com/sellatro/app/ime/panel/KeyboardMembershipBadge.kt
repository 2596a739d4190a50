/*
 * Draws a tappable membership tier badge for the keyboard panel, where the whole 43dp-high box
 * calls onUpgrade when enabled. Label and foreground color come from membershipBadgeStyle for the
 * given tier and dark flag. Compact mode drops the tier icon and keeps only the label text.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.components.MembershipTierIcon
import com.sellatro.app.ui.theme.HarmonyKeyText

@Composable
internal fun KeyboardMembershipBadge(
    tier: String,
    dark: Boolean,
    compact: Boolean,
    onUpgrade: () -> Unit,
    enabled: Boolean = true,
) {
    // When membershipBadgeStyle yields null for this tier, the composable returns before emitting
    // anything, so neither a badge nor a click target appears.
    val style = membershipBadgeStyle(tier, dark) ?: return
    Box(
        modifier = Modifier
            .height(43.dp)
            .semantics {
                // The accessibility label joins the style label with a fixed upgrade prompt, so
                // the button's purpose is spoken.
                contentDescription = "${style.label} 会员，升级会员"
            }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onUpgrade,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            if (!compact) {
                // The "ultra" tier gets a 12dp icon and every other tier gets 9dp.
                MembershipTierIcon(
                    tier = tier,
                    dark = dark,
                    size = if (tier == "ultra") 12.dp else 9.dp,
                )
            }
            HarmonyKeyText(
                text = style.label,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                color = style.foreground,
                letterSpacing = 0.4.sp,
                maxLines = 1,
            )
        }
    }
}
