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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.components.BrandMark
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpacing

// This excerpt of the file's top-level declarations holds the onboarding keyboard demo
// layout. It uses these members declared elsewhere in the file:
//   private val OnbDemoKb: KbTheme
private val OnbCapsule   = Color(0xFF222522)

private val DS_ICON_LG = DSSpacing.s18

@Composable
private fun LsKeyboard() {
    Column(
        Modifier.fillMaxSize().background(OnbDemoKb.panelBg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // 顶部栏：品牌与输入模式
        Row(
            Modifier.fillMaxWidth().height(30.dp).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            BrandMark(size = 14.dp, corner = 4.dp)
            AppleLabel("流声", color = OnbCapsule, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // This takes the free width, pushing the mode switcher to the right edge.
            Spacer(Modifier.weight(1f))
            // All three mode labels share this size so the chips line up.
            val modeSize = 9.sp
            Row(
                Modifier
                    .background(Color.White, RoundedCornerShape(9.dp))
                    .padding(2.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only this chip has a filled background, marking it as the active mode; the other
                // two share its padding so all three stay the same size. The outer corner of 9 dp
                // equals this 7 dp corner plus the 2 dp container padding, so the two curves stay
                // concentric.
                AppleLabel(
                    "LOGO",
                    Modifier.background(Color(0xFFE4E6E3), RoundedCornerShape(7.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = OnbCapsule,
                    fontSize = modeSize,
                )
                AppleLabel(
                    "EN",
                    Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = OnbDemoKb.sub,
                    fontSize = modeSize,
                )
                AppleLabel(
                    "拼",
                    Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = OnbDemoKb.sub,
                    fontSize = modeSize,
                )
            }
        }

        // This weighted spacer takes all leftover height, so the top bar stays at the top and the
        // mic button and hint sit at the bottom of the panel.
        Spacer(Modifier.weight(1f))

        // Size comes first so the shadow and the circular fill both use the same 60 dp circle.
        Box(
            Modifier
                .size(60.dp)
                .shadow(10.dp, CircleShape)
                .background(OnbCapsule, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            AppleIcon(
                Icons.Outlined.Mic,
                null,
                Modifier.size(DS_ICON_LG),
                tint = Color.White,
            )
        }
        AppleLabel(
            "点一下开始说",
            Modifier.padding(top = 8.dp, bottom = 14.dp),
            color = OnbDemoKb.sub,
            fontSize = DSFont.unit,
        )
    }
}
