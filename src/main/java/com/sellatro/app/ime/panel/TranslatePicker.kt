/*
 * Draws three Compose overlays for the keyboard: a side arc shown while a hold is dragged left or
 * right, a translate picker whose arc band fills in once armed, and a rounded symbol panel.
 * HoldSideArc and TranslatePicker share one layout. A small hint comes first, then a 27dp gap and
 * a Box of ARC_BAND_WIDTH plus ARC_BOW holding a stroked quadratic arc with a label on it, and
 * finally a line of text below. All state comes from the caller's parameters; the only remembered
 * value is the last drag side inside HoldSideArc. Symbol taps and the newline pill only report
 * through callbacks.
 */
package com.sellatro.app.ime.panel

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.ime.KbTheme

/** Drag distances at which the picker arms and is revealed. */
const val PICKER_ARM_Y = 40f
const val PICKER_REVEAL_Y = 12f

// Symbols that stand for the enter and space keys in the symbol panel.
const val SYM_ENTER = "↵"
const val SYM_SPACE = "␣"

/**
 * Together these fix the arc box height at 54 + 19 = 73dp, which is exactly what the round-capped
 * stroke needs, as traced in the HoldSideArc canvas.
 */
private val ARC_BAND_WIDTH = 54.dp     // arc band stroke width (> language text height so it reads as a band)
private val ARC_BOW = 19.dp            // bow height of the arc above its chord
private val ARC_SIDE_PAD = 47.dp       // horizontal inset of the arc ends

/** The symbol panel rows, up to 7 symbols each. */
private val SYMBOL_ROWS = listOf(
    listOf("、", "：", "！", "？", "。", "，", "-"),
    listOf("；", "“", "”", "…", "@", SYM_SPACE, SYM_ENTER),
    listOf("#", "（", "）"),
)

// Band color of the side arc when it shows cancel.
private val CANCEL_RED = Color(0xFFD9453C)

/** Side arc shown while a hold is dragged to one side: left shows cancel, right shows the
 *  target language. Fades in while a side is active and out when it returns to "none". */
@Composable
fun HoldSideArc(theme: KbTheme, side: String, targetLang: String) {
    // keep the last side so the fade-out still renders a direction after side resets to "none"
    var lastSide by remember { mutableStateOf("right") }
    // This is updated during composition whenever a side is active, so isLeft follows the most
    // recent real side. Before any side is seen it stays "right", but nothing is visible then.
    if (side != "none") lastSide = side
    val isLeft = lastSide == "left"
    // Visibility follows the live side, while the content inside follows lastSide. Fades take
    // 120ms in and 160ms out.
    AnimatedVisibility(side != "none", enter = fadeIn(tween(120)), exit = fadeOut(tween(160))) {
    Box(Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            val left = isLeft
            Text(if (left) "松开即取消" else "松开即翻译", Modifier.offset(y = 16.dp), color = theme.sub, fontSize = 10.sp)
            // The 27dp top padding places the arc box under the hint. Its height of band plus bow
            // leaves no spare room above or below the stroke.
            Box(Modifier.fillMaxWidth().padding(top = (42 - 15).dp).height(ARC_BAND_WIDTH + ARC_BOW),
                contentAlignment = Alignment.Center) {
                val band = if (left) CANCEL_RED else theme.ink
                Canvas(Modifier.fillMaxSize()) {
                    val sidePad = ARC_SIDE_PAD.toPx(); val bandPx = ARC_BAND_WIDTH.toPx(); val bow = ARC_BOW.toPx()
                    val path = androidx.compose.ui.graphics.Path()
                    // The baseline sits half a band above the bottom: 73 - 27 = 46dp. A quadratic
                    // curve's midpoint lies halfway to its control point, so a control at y0 -
                    // 2*bow puts the apex at 46 - 19 = 27dp. There the 54dp stroke reaches exactly
                    // 0. The chord ends sit 47dp in from each side.
                    val y0 = size.height - bandPx / 2f
                    path.moveTo(sidePad, y0)
                    path.quadraticBezierTo(size.width / 2f, y0 - 2f * bow, size.width - sidePad, y0)
                    drawPath(path, band,
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = bandPx, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                }
                // The label is lifted 8dp from the box center so it rides on the band. It is drawn
                // in panelBg to contrast with the solid band color.
                Text(if (left) "取消" else targetLang, Modifier.offset(y = (-8).dp),
                    color = theme.panelBg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(if (left) "滑回中间仍可上屏" else "滑回中间按原文上屏", Modifier.padding(top = 8.dp),
                color = theme.ink, fontSize = 14.5.sp)
        }
    }
    }
}

@Composable
fun TranslatePicker(theme: KbTheme, armed: Boolean, targetLang: String, haloTop: androidx.compose.ui.unit.Dp = 99.dp) {
    val bg = theme.panelBg
    // Both colors spring toward the armed look. The band goes from ink at 9% alpha to full ink,
    // and the language label goes from sub to panelBg so it stays readable on the filled band.
    val bandColor by androidx.compose.animation.animateColorAsState(
        if (armed) theme.ink else theme.ink.copy(alpha = 0.09f),
        androidx.compose.animation.core.spring(stiffness = 800f, dampingRatio = 0.75f), label = "arcBand")
    val langColor by androidx.compose.animation.animateColorAsState(
        if (armed) theme.panelBg else theme.sub,
        androidx.compose.animation.core.spring(stiffness = 800f, dampingRatio = 0.75f), label = "arcLang")
    Box(Modifier.fillMaxSize().background(bg).clipToBounds(), contentAlignment = Alignment.TopStart) {
        // Soft halo: a wide ellipse at the top of the panel, fading out by 74% of its height;
        // hidden while armed.
        val glowA by androidx.compose.animation.core.animateFloatAsState(
            if (armed) 0f else 1f, androidx.compose.animation.core.tween(160), label = "arcHalo")
        // The halo canvas is 180dp tall and shifted down by haloTop, 99dp by default. It is faded
        // by glowA, which tweens to 0 over 160ms once armed.
        Canvas(Modifier.fillMaxWidth().height(180.dp).offset(y = haloTop).alpha(glowA)) {
            val cx = size.width / 2f
            // The 510dp oval is centered on cx and can be wider than the panel; the outer Box's
            // clipToBounds trims whatever spills past its edges.
            val w = 510.dp.toPx(); val h = size.height
            // Alpha starts at 0.30 on dark themes and 0.07 on light ones, and reaches 0 at 74% of
            // the height, about 133dp of 180dp. So the oval's lower quarter draws nothing.
            val glowBrush = Brush.verticalGradient(
                colors = listOf(theme.ink.copy(alpha = if (theme.dark) 0.30f else 0.07f), theme.ink.copy(alpha = 0f)),
                startY = 0f, endY = h * 0.74f)
            drawOval(brush = glowBrush, topLeft = Offset(cx - w / 2f, 0f), size = androidx.compose.ui.geometry.Size(w, h))
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Texts are placed with offsets rather than spacers.
            val subMsg = if (armed) "释放以翻译" else "向上滑动以选择"
            Text(subMsg, Modifier.offset(y = 16.dp), color = theme.sub, fontSize = 10.sp)
            Box(Modifier.fillMaxWidth().padding(top = (42 - 15).dp).height(ARC_BAND_WIDTH + ARC_BOW),
                contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // This is the same arc geometry as in HoldSideArc; only the band color is
                    // animated here instead of fixed.
                    val side = ARC_SIDE_PAD.toPx(); val band = ARC_BAND_WIDTH.toPx(); val bow = ARC_BOW.toPx()
                    val path = androidx.compose.ui.graphics.Path()
                    val y0 = size.height - band / 2f
                    path.moveTo(side, y0)
                    path.quadraticBezierTo(size.width / 2f, y0 - 2f * bow, size.width - side, y0)
                    drawPath(path, bandColor,
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = band, cap = androidx.compose.ui.graphics.StrokeCap.Round))
                }
                // The font weight switches at once when armed changes, while the color springs.
                Text(targetLang, Modifier.offset(y = (-8).dp),
                    color = langColor, fontSize = 14.sp,
                    fontWeight = if (armed) FontWeight.SemiBold else FontWeight.Normal)
            }
            val cancelMsg = if (armed) "取消" else "松开以取消"
            Text(cancelMsg, Modifier.padding(top = 8.dp), color = theme.ink, fontSize = 14.5.sp)
        }
    }
}

@Composable
fun SymbolPanel(theme: KbTheme, onPick: (String) -> Unit, onNewline: () -> Unit, modifier: Modifier = Modifier) {
    // The shadow comes before the background, both with the same 18dp shape, so the panel casts a
    // rounded shadow. Because padding comes last, it stays inside the fill.
    Column(
        modifier
            .shadow(elevation = 12.dp, shape = RoundedCornerShape(18.dp))
            .background(theme.fanBtn, RoundedCornerShape(18.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every row gets seven equal-weight cells no matter how many symbols it holds.
        for (row in SYMBOL_ROWS) {
            androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth()) {
                for (i in 0 until 7) {
                    // getOrNull fills the slots past a short row's end with empty cells that
                    // cannot be clicked. So the third row's three symbols keep the same column
                    // widths as the full rows and sit at the left.
                    val sym = row.getOrNull(i)
                    // onPick receives the shown glyph itself, so SYM_SPACE and SYM_ENTER arrive as
                    // those symbol strings, not as a space or a line break.
                    Box(
                        Modifier.weight(1f).height(38.dp).padding(2.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .then(if (sym != null) Modifier.clickable { onPick(sym) } else Modifier),
                        contentAlignment = Alignment.Center,
                    ) { if (sym != null) Text(sym, color = theme.cardInk, fontSize = 19.sp, fontWeight = FontWeight.Medium) }
                }
            }
        }
        // 换行 pill below the symbol rows: tapping it types a newline.
        Box(
            Modifier.padding(top = 6.dp).size(width = 120.dp, height = 36.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                .background(theme.card)
                .clickable { onNewline() },
            contentAlignment = Alignment.Center,
        ) { Text("换行", color = theme.cardInk, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
    }
}
