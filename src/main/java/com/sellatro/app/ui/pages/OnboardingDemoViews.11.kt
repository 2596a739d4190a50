package com.sellatro.app.ui.pages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import kotlin.math.max
import kotlin.math.min

private val FRAME = Color(0xFF1A1A1A)

// ── OnbImeSwitchDemo：切换输入法演示 ──────────────────────────────
// 段 6-14 打开「选择输入法」浮层，段 15 起换成流声输入法面板，段 16 起逐字打出回复。
// 光标恒在输入框；浮层用 graphicsLayer 缩放淡入，面板换位用 alpha+位移过渡。
@Composable
fun OnbImeSwitchDemo(t: Int, ours: Boolean, height: Dp, modifier: Modifier = Modifier) {
    // When ours is true, pos is pinned to 99, past every segment, so the demo shows its end state:
    // the overlay is closed, the panel is in place, the whole reply is typed and the finger is
    // hidden.
    val pos = if (ours) 99 else t
    val menu = pos in 6..14 // 选择输入法浮层打开段
    val ls = pos >= 15
    // 手指按下：段 4-6 按住键盘图标，段 12 点选流声输入法
    val down = pos in 4..6 || pos == 12
    // 段 16 起在光标前逐字打出回复
    val reply = "下午三点可以吗"
    // Typing begins one segment after 16. At pos 18, n is 2 and typed is "下午". From pos 23 on, the
    // min keeps the whole 7-character reply.
    val n = pos - 16
    val typed = when {
        n <= 0 -> ""
        else -> reply.substring(0, min(n, reply.length))
    }
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(height)
            .shadow(14.dp, RoundedCornerShape(26.dp))
            .clip(RoundedCornerShape(26.dp))
            .background(DS.cardBG)
            .clearAndSetSemantics {},
    ) {
        val pw = maxWidth.value
        val ph = maxHeight.value
        // The keyboard slot is 48% of the card height, clamped to 120..176. For example, ph 300
        // gives 144.
        val kbH = min(176f, max(120f, ph * 0.48f))
        // ── 会话区 ──
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth().weight(1f).padding(start = 14.dp, top = 16.dp)) {
                AppleLabel(
                    "周五的会挪到几点？",
                    Modifier
                        .background(DS.chipBG, RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp))
                        .padding(horizontal = 11.dp, vertical = 8.dp),
                    color = DS.label,
                    fontSize = DSFont.caption,
                )
            }
            // 输入框（光标闪烁）
            Row(
                Modifier
                    .padding(horizontal = 10.dp)
                    .padding(bottom = 8.dp)
                    .fillMaxWidth()
                    .height(38.dp)
                    .background(DS.chipBG, RoundedCornerShape(19.dp))
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (typed.isNotEmpty()) AppleLabel(typed, color = DS.label, fontSize = DSFont.caption)
                // The blink is driven by the raw t, not pos, so the cursor keeps blinking even
                // when ours pins pos.
                Box(
                    Modifier
                        .padding(start = 1.dp)
                        .size(width = 1.5.dp, height = 15.dp)
                        .alpha(if (t % 4 < 2) 1f else 0f)
                        .background(OnbCapsule),
                )
                // The placeholder sits after the cursor and shows only while nothing is typed.
                if (typed.isEmpty()) {
                    AppleLabel("发消息", color = DS.tertiaryLabel, fontSize = DSFont.caption)
                }
            }
            // 键盘槽：系统键盘打底，流声面板淡入并上移覆盖
            Box(Modifier.fillMaxWidth().height(kbH.dp)) {
                // The system keyboard is always drawn underneath, so a half-faded panel never
                // shows an empty slot.
                SysKeyboard()
                val showLs = ls
                val la by animateFloatAsState(
                    if (showLs) 1f else 0f,
                    tween(320),
                    label = "lsKb",
                )
                // At alpha 0 the panel is left out entirely, so it is not composed while hidden.
                if (la > 0f) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer { alpha = la; translationY = (1f - la) * 16.dp.toPx() },
                    ) {
                        LsKeyboard()
                    }
                }
            }
            // 底栏：home 指示条；非流声面板时右端显示键盘图标，段 4-6 高亮
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(
                        if (ls) OnbDemoKb.panelBg else Color(0xFFD9DCE1),
                    ),
            ) {
                Box(
                    Modifier
                        .align(Alignment.Center)
                        .size(96.dp, 4.dp)
                        .alpha(0.75f)
                        .background(FRAME, RoundedCornerShape(2.dp)),
                )
                // The keyboard icon is hidden once the panel is up. Its highlight marks the press
                // in segments 4-6.
                if (!ls) {
                    AppleIcon(
                        Icons.Outlined.Keyboard,
                        null,
                        Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 10.dp)
                            .size(20.dp)
                            .background(if (pos in 4..6) Color(0x339AA0A8) else Color.Transparent, CircleShape),
                        Color(0xFF3C3F44),
                    )
                }
            }
        }
        // ── 选择输入法浮层：缩放淡入 ──
        val pw2 = min(220f, pw - 40f)
        val pwH = 114f
        // This centres the popup horizontally. Its width is the card width minus 40, capped at
        // 220, so pw 240 gives 200 wide and pl 20.
        val pl = (pw - pw2) / 2
        // The floor of 8 keeps short cards from pushing the popup off the top. For example, ph 300
        // gives (300-114)/2-10 = 83.
        val pt = max(8f, (ph - pwH) / 2 - 10f) // 垂直居中略偏上
        val fin by animateFloatAsState(if (menu) 1f else 0f, tween(220), label = "picker")
        if (fin > 0f) {
            // 背景蒙层；弹窗本身用 graphicsLayer 缩放淡入
            Box(
                Modifier
                    .fillMaxSize()
                    .alpha(fin)
                    .background(Color.Black.copy(alpha = 0.22f)),
            )
            Column(
                Modifier
                    .offset(pl.dp, pt.dp)
                    .size(pw2.dp, pwH.dp)
                    .graphicsLayer {
                        alpha = fin
                        // The popup scales from 92% to full size in step with its fade.
                        scaleX = 0.92f + 0.08f * fin
                        scaleY = 0.92f + 0.08f * fin
                        transformOrigin = TransformOrigin.Center
                    }
                    .shadow(16.dp, RoundedCornerShape(16.dp))
                    .background(Color.White, RoundedCornerShape(16.dp))
                    .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 8.dp),
            ) {
                AppleLabel(
                    "选择输入法",
                    Modifier
                        .padding(start = 8.dp)
                        .height(22.dp),
                    color = Color(0xFF1A1A1A),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The selection moves to 流声输入法 at segment 12, the same segment the finger presses
                // it.
                PickerRow("Gboard", pos < 12, hot = false)
                PickerRow("流声输入法", pos >= 12, hot = pos >= 12)
            }
        }
        // ── 手指位置 ──
        val vis = 2 <= pos && pos <= 14
        // 段 0-1 从底边进入，段 2-8 在键盘图标处，段 9 起落在浮层流声输入法行
        val globeX = pw - 10f - 10f - 17f
        // 15 is half of the 30dp bottom bar, so this tracks the keyboard icon's vertical centre.
        val globeY = ph - 15f - 17f
        val menuRightEdge = pl + pw2
        // This is measured from the popup top pt, plus the 12dp top padding and the 22dp title.
        val lsRowY = 12f + pt + 22f + 34 + 17f - 17f
        val fx = when {
            // Before segment 2 the finger sits 20 to the right of its icon position and starts at
            // the bottom edge (fy = ph).
            pos < 2 -> 20f + globeX
            pos >= 9 -> menuRightEdge - 60f - 17f
            else -> 4f + globeX
        }
        val fy = when {
            pos < 2 -> ph
            pos < 9 -> 4f + globeY
            else -> 4f + lsRowY
        }
        MovingDot(fx, fy, vis, down)
    }
}
