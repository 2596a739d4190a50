/*
 * Draws a curved two-choice panel for a hold-and-drag gesture. It fills a band between two
 * quadratic Bézier edges, strokes two thick round-capped pills along the upper edge, and places
 * rotated labels and hints along the same curve. All geometry is written in a 326-unit-wide design
 * space. The Canvas scales it by its measured pixel width, while the text overlays scale it by the
 * width argument through k, so the two line up only when the composable is laid out at that width.
 * The sel string picks which pill gets the accent colour and which release hint is shown.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.KbTheme
import kotlin.math.atan2
import kotlin.math.roundToInt

/** 拖向弧的设计坐标宽 (X 取值域)，实际尺寸按 width / 该值缩放 */
const val HOLD_ARC_DESIGN_W = 326f
// 拖向弧贝塞尔控制点（设计坐标）：P 为上沿（弯管所在曲线），Q 为下沿。
private val P0 = Offset(-24f, 102f); private val P1 = Offset(163f, -6f); private val P2 = Offset(350f, 102f)
private val Q0 = Offset(-24f, 137f); private val Q1 = Offset(163f, 13f); private val Q2 = Offset(350f, 137f)
/**
 * The pills cover t 0..0.405 and 0.595..1, leaving an unpainted gap around the apex at t=0.5,
 * where the curve sits at x=163, half the design width.
 */
private const val LEFT_END = 0.405f; private const val RIGHT_START = 0.595f   // 左/右段在曲线参数 t 上的分界
private const val THICK = 46f   // 弯管描边粗细（设计单位）
private const val GAP = 19f     // 框↔文字间距（设计单位）
// 框内标签字号（设计单位）
private const val LABEL_FONT = 13.5f
// 小提示字号基准（设计单位，× k）
private const val HINT_FONT = 9f
// 无选中提示的设计 y
private const val HINT_Y = 98f

/**
 * Quadratic Bézier on the upper edge only; for example t=0.5 gives
 * x=0.25·(-24)+0.5·163+0.25·350=163 and y=0.25·102+0.5·(-6)+0.25·102=48.
 */
private fun point(t: Float): Offset {
    val u = 1f - t
    return Offset(u * u * P0.x + 2f * u * t * P1.x + t * t * P2.x, u * u * P0.y + 2f * u * t * P1.y + t * t * P2.y)
}
/**
 * Uses the curve's derivative with y pointing down, so negative degrees tilt counter-clockwise as
 * rotationZ expects; at t=0.2, dx=374 and dy=-129.6, giving about -19°.
 */
private fun tangentDeg(t: Float): Float {
    val dx = 2f * (1f - t) * (P1.x - P0.x) + 2f * t * (P2.x - P1.x)
    val dy = 2f * (1f - t) * (P1.y - P0.y) + 2f * t * (P2.y - P1.y)
    return Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
}
private fun lerp(a: Offset, b: Offset, t: Float) = Offset(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
private fun bez(a: Offset, c: Offset, b: Offset, t: Float): Offset { val ab = lerp(a, c, t); val bc = lerp(c, b, t); return lerp(ab, bc, t) }
// 二次贝塞尔在参数区间 t0→t1 上的子曲线，坐标 ×s
private fun subcurve(a: Offset, c: Offset, b: Offset, t0: Float, t1: Float, s: Float): Path {
    // pc is the sub-curve's control point: the line from lerp(a,c,t0) to lerp(c,b,t0) is tangent
    // at t0, and evaluating it at t1 yields the control point for the span t0..t1.
    val pa = bez(a, c, b, t0); val pb = bez(a, c, b, t1); val pc = lerp(lerp(a, c, t0), lerp(c, b, t0), t1)
    val p = Path(); p.moveTo(pa.x * s, pa.y * s); p.quadraticBezierTo(pc.x * s, pc.y * s, pb.x * s, pb.y * s); return p
}

/** sel: "left"=取消 | "right"=翻译 | 其它=无选中（显示 noneHint）。
 *  hintScale=无选中提示的字号系数（默认1）。 */
@Composable
fun HoldArcSelector(
    theme: KbTheme,
    sel: String,
    width: Dp,
    noneHint: String,
    hintScale: Float = 1f,
) {
    // k is dp per design unit, taken from the width argument; width=326.dp gives k=1.
    val k = width.value / HOLD_ARC_DESIGN_W
    val unselPill = theme.ink.copy(alpha = 0.16f)
    val density = LocalDensity.current
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            val s = size.width / HOLD_ARC_DESIGN_W
            // 上沿 P 与下沿 Q 围成的闭合底板
            val tile = Path()
            // Outline runs along the upper edge left to right, drops straight to the lower edge,
            // returns along it right to left, and closes at the left end.
            tile.moveTo(scaled(s, P0).x, scaled(s, P0).y)
            tile.quadraticBezierTo(scaled(s, P1).x, scaled(s, P1).y, scaled(s, P2).x, scaled(s, P2).y)
            tile.lineTo(scaled(s, Q2).x, scaled(s, Q2).y)
            tile.quadraticBezierTo(scaled(s, Q1).x, scaled(s, Q1).y, scaled(s, Q0).x, scaled(s, Q0).y)
            tile.close()
            drawPath(tile, theme.panelBg)
            // 下沿 (Q0→Q1→Q2) 的半透明细线
            drawPath(subcurve(Q0, Q1, Q2, 0f, 1f, s), theme.ink.copy(alpha = 0.18f), style = Stroke(width = 1.4f * s))
            // 两段弯管(圆头): 选中段用强调色，未选段半透明。
            val slow = Stroke(width = THICK * s, cap = StrokeCap.Round)
            // Round caps extend each pill by half of THICK beyond its endpoints, which narrows the
            // visible gap at the apex.
            drawPath(subcurve(P0, P1, P2, 0f, LEFT_END, s), if (sel == "left") theme.accent else unselPill, style = slow)
            drawPath(subcurve(P0, P1, P2, RIGHT_START, 1f, s), if (sel == "right") theme.accent else unselPill, style = slow)
        }
        // 标签沿上沿曲线 t=0.2/0.8 取点，按该处切线角旋转；坐标 ×k。
        val lp = point(0.20f); val rp = point(0.80f)
        // Density.toSp divides by the font scale, so labels stay at v·k dp no matter what the
        // user's text-size setting is.
        fun fixedSp(v: Float) = with(density) { (v * k).dp.toSp() }   // 由 dp 换算 sp，按宽缩放
        ArcText("取消", fixedSp(LABEL_FONT), FontWeight.Medium, if (sel == "left") theme.accentInk else theme.sub, (lp.x * k).dp, (lp.y * k).dp, tangentDeg(0.20f))
        ArcText("翻译", fixedSp(LABEL_FONT), FontWeight.Medium, if (sel == "right") theme.accentInk else theme.sub, (rp.x * k).dp, (rp.y * k).dp, tangentDeg(0.80f))
        // 松手提示，字号 HINT_FONT × k
        if (sel == "left") {
            // Hint positions mirror each other about x=163 (63 and 263) and tilt ±12°.
            ArcText("松手即取消", fixedSp(HINT_FONT), FontWeight.Normal, theme.sub, (63f * k).dp, (28f * k).dp, -12f)
        } else if (sel == "right") {
            ArcText("松手译上屏", fixedSp(HINT_FONT), FontWeight.Normal, theme.sub, (263f * k).dp, (28f * k).dp, 12f)
        } else {
            // 无选中：居中显示调用方给的说明（为空则不显示）
            if (noneHint.isNotEmpty()) {
                // hintScale affects only this no-selection hint.
                ArcText(noneHint, fixedSp(HINT_FONT * hintScale), FontWeight.Normal, theme.sub, (163f * k).dp, (HINT_Y * k).dp, 0f)
            }
        }
    }
}

/**
 * Multiplies both axes by the same factor, which keeps the design aspect ratio.
 */
private fun scaled(s: Float, p: Offset) = Offset(p.x * s, p.y * s)

// 以 (x, y) 为中心放置单行文字，并按 deg 旋转
@Composable
private fun ArcText(
    text: String,
    fontSize: TextUnit,
    weight: FontWeight,
    color: Color,
    x: Dp,
    y: Dp,
    deg: Float,
) {
    Text(
        text,
        modifier = Modifier
            .layout { measurable, _ ->
                val p = measurable.measure(Constraints())
                layout(p.width, p.height) {
                    // Text is measured with unbounded constraints so it keeps its natural
                    // single-line size, then shifted so its centre lands at (x, y) from the Box's
                    // top-left. The inner graphicsLayer therefore rotates it about that same
                    // centre.
                    p.place((x.toPx() - p.width / 2f).roundToInt(), (y.toPx() - p.height / 2f).roundToInt())
                }
            }
            .graphicsLayer { rotationZ = deg },
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        softWrap = false,
        maxLines = 1,
    )
}
