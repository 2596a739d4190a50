package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.components.BrandMark
import com.sellatro.app.ui.theme.AppleLabel

private val OnbCapsule = Color(0xFF222522)
private val FRAME = Color(0xFF1A1A1A)

// Input-method enable mock: a framed screen with a placeholder list, a toggle row,
// and an animated confirmation dialog with a moving pointer dot.
@Composable
fun OnbImeEnableMock(t: Int, enabled: Boolean, modifier: Modifier = Modifier) {
    // Phase runs 0 to 17 in a loop while not enabled. Once enabled it is pinned at 99, so the
    // toggle stays on and the dialog and dot stay hidden.
    val phase = if (enabled) 99 else t % 18
    val rowTop = 80; val rowH = 50
    val on = phase >= 10
    // Phases 5 to 9 show the dialog. The toggle only flips at 10, after the OK press at 9, so the
    // switch turns on only once the dialog is confirmed.
    val dialog = phase in 5..9
    val innerW = 250
    // Example: 250 + 9 - 12 - 12 - 19 = 216 on the outer frame. The 9 is the inner screen padding,
    // and 250 is 268 minus 9 on each side.
    val toggleX = innerW + 9 - 12 - 12 - 19f
    val toggleY = rowTop + 52f
    val dlgW = 214; val dlgH = 128
    val dlgX = (innerW - dlgW) / 2; val dlgY = 92
    // Example: dlgX = (250 - 214) / 2 = 18, so okX = 18 + 9 + 214 - 14 - 24 = 203 and okY = 92 + 9
    // + 128 - 10 - 15 = 204.
    val okX = dlgX + 9 + dlgW - 14 - 24f; val okY = dlgY + 9 + dlgH - 10 - 15f
    // The dot sits at the toggle for phases 2 to 6 and moves to OK from 7 to 13. Outside that
    // range it is parked at 248, 300 while hidden.
    val handX = if (phase in 2..13) { if (phase < 7) toggleX - 17f else okX - 17f } else 248f
    val handY = if (phase in 2..13) { if (phase < 7) toggleY - 17f else okY - 17f } else 300f
    // The whole mock is cleared from semantics, so accessibility services do not read its labels
    // as real controls.
    Box(
        modifier
            .size(268.dp, 300.dp)
            .clip(RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp))
            .background(FRAME)
            .clearAndSetSemantics { }
    ) {
        Box(
            Modifier
                .padding(start = 9.dp, top = 9.dp, end = 9.dp)
                .fillMaxSize()
                .clip(RoundedCornerShape(topStart = 27.dp, topEnd = 27.dp))
                .background(Color(0xFFF1F2F0))
        ) {
            // System keyboard page header.
            AppleLabel("屏幕键盘", Modifier.padding(start = 16.dp, top = 14.dp), FRAME, 12.sp, fontWeight = FontWeight.SemiBold)
            // Settings list with the enable row.
            Column(
                Modifier.fillMaxSize().padding(start = 12.dp, top = 40.dp, end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                MockPlaceholderRow(on = true)
                // The enable row.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(rowH.dp)
                        .shadow(6.dp, RoundedCornerShape(14.dp))
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    BrandMark(size = 24.dp, corner = 7.dp)
                    AppleLabel("流声输入法", Modifier.weight(1f), FRAME, 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                    MiniToggle(on)
                }
                MockPlaceholderRow(on = false)
                MockPlaceholderRow(on = false)
            }
            // The permission dialog.
            val da by androidx.compose.animation.core.animateFloatAsState(
                if (dialog) 1f else 0f, androidx.compose.animation.core.tween(200), label = "dlg"
            )
            // Checking the animated value rather than dialog keeps the dialog composed while it
            // fades out over 200 ms.
            if (da > 0f) {
                Box(Modifier.fillMaxSize().alpha(da).background(Color.Black.copy(.28f)))
                // Scale runs from 0.92 to 1 as alpha rises, so the dialog grows slightly as it
                // appears.
                Column(
                    Modifier
                        .offset(dlgX.dp, dlgY.dp)
                        .size(dlgW.dp, dlgH.dp)
                        .alpha(da)
                        .scale(0.92f + 0.08f * da)
                        .background(Color.White, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    AppleLabel("注意", color = FRAME, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    AppleLabel(
                        "此输入法可能会收集您输入的所有文字……",
                        Modifier.padding(top = 6.dp),
                        Color(0xFF6B6F78), 10.sp, lineHeight = 14.sp
                    )
                    Spacer(Modifier.weight(1f))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End), verticalAlignment = Alignment.Top) {
                        Box(Modifier.size(48.dp, 30.dp), contentAlignment = Alignment.Center) {
                            AppleLabel("取消", color = OnbCapsule, fontSize = 11.sp)
                        }
                        // The OK button is highlighted only at phase 9, the same phase in which
                        // the dot is pressed down.
                        Box(
                            Modifier.size(48.dp, 30.dp).background(if (phase == 9) Color(0xFFE4E6E3) else Color.Transparent, RoundedCornerShape(15.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            AppleLabel("确定", color = OnbCapsule, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
        // Pointer dot.
        MovingDot(handX, handY, visible = phase in 2..13, down = phase == 4 || phase == 9)
    }
}
