package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

// Hero animation: phone, laptop and phone with the rails, the pulse ring,
// the check badge and the flying text/file payload, plus a phase caption.
@Composable
internal fun HeroAnimView(h: HeroAnim) {
    val line = DS.secondaryLabel
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = DSSpace.md)
            .clearAndSetSemantics { },   // decorative loop — hide from TalkBack
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Children stack on the stage centre, so each overlay's translationX/Y is a dp offset from
        // the middle (rails at ±78). clipToBounds keeps scaled or shifted overlays inside the
        // STAGE_H band.
        Box(
            Modifier.fillMaxWidth().height(STAGE_H).clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            // devices: phone, laptop, phone
            Row(horizontalArrangement = Arrangement.spacedBy(DEV_GAP), verticalAlignment = Alignment.CenterVertically) {
                Phone(line, h.leftScale.value, h.leftText.value, h.leftFile.value)
                Laptop(line, h.monScale.value, h.monText.value, h.monFile.value)
                // The right phone is passed 0f for its file value, so it never shows the file.
                Phone(line, h.rightScale.value, h.rightText.value, 0f)
            }
            // left rail
            Rail("‹‹", -78f, h.leftRail.value, h.leftRailScale.value)
            // right rail
            Rail("››", 78f, h.rightRail.value, h.rightRailScale.value)

            // pulse ring
            Box(
                Modifier.size(46.dp).graphicsLayer { translationX = h.pulseX.value.dp.toPx(); alpha = h.pulseAlpha.value; scaleX = h.pulseScale.value; scaleY = h.pulseScale.value }
                    .border(2.dp, OK_GREEN, CircleShape)
            )
            // This badge is declared after the ring, so it draws on top of it.
            Box(
                Modifier.size(24.dp).graphicsLayer { translationX = h.checkX.value.dp.toPx(); alpha = h.checkAlpha.value; scaleX = h.checkScale.value; scaleY = h.checkScale.value }
                    .clip(CircleShape).background(OK_GREEN),
                contentAlignment = Alignment.Center,
            ) { AppleLabel("✓", color = Color.White, fontSize = 15.sp, weight = FontWeight.Bold) }
            // flight payload — text chip (three lines) and file glyph share position and scale
            Column(
                Modifier.size(36.dp, 25.dp).graphicsLayer { translationX = h.chipX.value.dp.toPx(); translationY = h.chipY.value.dp.toPx(); alpha = h.chipAlpha.value; scaleX = h.chipScale.value; scaleY = h.chipScale.value }
                    .clip(RoundedCornerShape(6.dp)).background(DS.accent).padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.spacedBy(3.4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                // 36dp chip minus 6dp padding per side leaves 24dp, so the two long bars fill the
                // inner width. The shorter third bar reads as the end of a paragraph.
                Bar(24.dp, 2.5.dp, Color.White); Bar(24.dp, 2.5.dp, Color.White); Bar(15.dp, 2.5.dp, Color.White)
            }
            // The file glyph uses the chip's own X, Y and scale, so the text chip and the file
            // swap in place purely through chipAlpha versus fileAlpha.
            Box(
                Modifier.graphicsLayer { translationX = h.chipX.value.dp.toPx(); translationY = h.chipY.value.dp.toPx(); alpha = h.fileAlpha.value; scaleX = h.chipScale.value; scaleY = h.chipScale.value },
                contentAlignment = Alignment.TopStart,
            ) { FileGlyph(34.dp, 24.dp, 14.dp, 5.dp, 5.dp, DS.label) }
        }
        // caption
        AppleLabel(h.phase, modifier = Modifier.alpha(h.phaseAlpha.value), color = DS.secondaryLabel, fontSize = DSFont.caption, weight = FontWeight.Medium)
    }
}

/**
 * Shared by the pulse ring and the check badge.
 */
private val OK_GREEN = Color(0xFF34C759)
/**
 * The fixed stage height keeps the looping animation from resizing the page around it.
 */
private val STAGE_H = 170.dp
private val DEV_GAP = 32.dp
