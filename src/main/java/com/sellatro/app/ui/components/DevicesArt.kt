/*
 * Draws a decorative laptop-and-phone illustration in which the recording bars in both capsules
 * jitter together and a small note card hops between the two screens. Two endless LaunchedEffect
 * loops drive it: one replaces the bar level lists on each tick, and the other runs the card's hop
 * on four Animatables and sets the landing device's red flag. The layout only reads that state.
 * Every shape is placed by absolute dp offsets inside a fixed 310×168 canvas that is centered in
 * the full-width frame.
 */
package com.sellatro.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

// 两台设备插画：电脑 + 手机里各一支录音胶囊，音柱同时跳动；
// 一张录音纸条在两台之间来回飞，落地那台的屏幕上闪一下录音红。

private val FRAME = Color(0xFF1E201E)
private val SCREEN = Color(0xFFF9FAF8)
private val LINE = Color(0xFFD5D8D4)
private val CAPSULE = Color(0xFF171817)
private val REC_RED = Color(0xFFE43B47)
private val BASE = Color(0xFFC6CAC5)
private val ART_BG = Color(0xFFEEF0ED) // 插画的浅色底

/**
 * Every Block offset and every card coordinate is measured from the top-left of this canvas; ART_H
 * also sets the outer frame's height.
 */
private const val ART_W = 310
private const val ART_H = 168

// 电脑、手机胶囊里各根音柱的基准高度（dp）
private val LAPTOP_BARS = listOf(5, 9, 12, 7, 10, 5)
private val PHONE_BARS = listOf(5, 9, 6, 8)

private const val WAVE_MS = 140 // 音柱每次变化的渐变时长（ms）
private const val HOP_MS = 3000L
private const val FILE_W = 22
private const val FILE_H = 28

// 纸条在两台设备上的起落位置，dp
private const val LAPTOP_X = 168f
private const val LAPTOP_Y = 44f
private const val PHONE_X = 252f
private const val PHONE_Y = 70f
/**
 * This is an absolute y, and it is above both landing heights (44 and 70), so the card rises
 * before it falls in either direction.
 */
private const val ARC_TOP_Y = 6f // 弧线最高处

/**
 * Draws one rounded rectangle at an absolute position. The Number parameters let callers mix Int
 * and fractional sizes such as 1.5, and each is converted through toFloat to dp.
 */
@Composable
private fun Block(x: Number, y: Number, w: Number, h: Number, color: Color, radius: Number, alpha: Float = 1f) {
    Box(
        Modifier
            .offset(x.toFloat().dp, y.toFloat().dp)
            .size(w.toFloat().dp, h.toFloat().dp)
            .alpha(alpha)
            .background(color, RoundedCornerShape(radius.toFloat().dp))
    )
}

@Composable
private fun Bars(heights: List<Int>, levels: List<Float>) {
    // Draws one 2dp-wide bar per base height, with an on-screen height of base times level. A
    // missing level falls back to 1f, which is the full base height.
    heights.forEachIndexed { i, h ->
        val lv by animateFloatAsState(
            levels.getOrElse(i) { 1f },
            animationSpec = tween(WAVE_MS, easing = EaseInOut),
            label = "bar$i",
        )
        // Each bar has its own animateFloatAsState, so a new levels list tweens from the current
        // height; for example, base 12 at level 0.5 gives a 6dp bar.
        Box(
            Modifier
                .size(2.dp, (h * lv).dp)
                .background(Color.White, RoundedCornerShape(1.dp))
        )
    }
}

@Composable
fun DevicesArt(modifier: Modifier = Modifier) {
    // 两台胶囊的音柱一起跳：每 0.14s 取一帧
    var laptopLv by remember { mutableStateOf(List(LAPTOP_BARS.size) { 1f }) }
    // Both lists start at 1f, so the first frame shows the bars at their base heights.
    var phoneLv by remember { mutableStateOf(List(PHONE_BARS.size) { 1f }) }
    // 落地那台的屏幕闪一下录音红
    var laptopNew by remember { mutableStateOf(false) }
    var phoneNew by remember { mutableStateOf(false) }

    // 飞行的纸条位置（dp，相对插画左上角）+ 透明度 + 缩放
    val fx = remember { Animatable(PHONE_X) }
    // The card starts hidden at the phone (alpha 0, scale 0.6), which is where the first hop
    // begins because toLaptop starts true.
    val fy = remember { Animatable(PHONE_Y) }
    val fa = remember { Animatable(0f) }
    val fs = remember { Animatable(0.6f) }

    LaunchedEffect(Unit) {
        while (true) {
            // The tick equals the bar tween length, so each bar's tween is about done when the
            // next target arrives.
            delay(WAVE_MS.toLong())
            // nextFloat is in [0,1), so levels fall in [0.3,1.0) and a bar never drops below 30%
            // of its base height.
            laptopLv = List(LAPTOP_BARS.size) { Random.nextFloat() * 0.7f + 0.3f }
            phoneLv = List(PHONE_BARS.size) { Random.nextFloat() * 0.7f + 0.3f }
        }
    }

    LaunchedEffect(Unit) {
        // This flips after each hop, so the card alternates phone to laptop, then laptop to phone.
        var toLaptop = true
        while (true) {
            val sx = if (toLaptop) PHONE_X else LAPTOP_X
            val sy = if (toLaptop) PHONE_Y else LAPTOP_Y
            val dx = if (toLaptop) LAPTOP_X else PHONE_X
            val dy = if (toLaptop) LAPTOP_Y else PHONE_Y
            // Snapping clears whatever the last hop left, and the destination's red flag is reset
            // so it can fade in again on landing.
            fx.snapTo(sx); fy.snapTo(sy); fa.snapTo(0f); fs.snapTo(0.6f)
            if (toLaptop) laptopNew = false else phoneNew = false

            // 出现：淡入并放大
            coroutineScope {
                // Each coroutineScope suspends until both of its launches finish, so the phases
                // run one after another while their two properties move in parallel.
                launch { fa.animateTo(1f, tween(200)) }
                launch { fs.animateTo(1f, tween(200)) }
            }
            // 抛物线：先往上拱到弧线最高处
            coroutineScope {
                // Trace from the phone: (252,70) rises to the midpoint (210,6), then drops to the
                // laptop at (168,44).
                launch { fx.animateTo((sx + dx) / 2f, tween(500)) }
                launch { fy.animateTo(ARC_TOP_Y, tween(500)) }
            }
            // 再落到目标
            coroutineScope {
                launch { fx.animateTo(dx, tween(500)) }
                launch { fy.animateTo(dy, tween(500)) }
            }

            // The flag stays set through the following hop, which goes to the other device, and is
            // only cleared when the card next heads back here.
            if (toLaptop) laptopNew = true else phoneNew = true
            // 落地：淡出并缩小
            coroutineScope {
                launch { fa.animateTo(0f, tween(140)) }
                launch { fs.animateTo(0.6f, tween(140)) }
            }
            // One hop totals 200+500+500+140+1660 = 3000 ms.
            delay(1660)
            toLaptop = !toLaptop
        }
    }

    // The red line fades to a peak alpha of 0.55 over 240 ms rather than appearing at once.
    val laptopNewA by animateFloatAsState(if (laptopNew) 0.55f else 0f, tween(240), label = "laptopNew")
    val phoneNewA by animateFloatAsState(if (phoneNew) 0.55f else 0f, tween(240), label = "phoneNew")

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(ART_H.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(ART_BG)
            .clearAndSetSemantics {}, // 纯装饰图：不给屏幕阅读器
        contentAlignment = Alignment.Center,
    ) {
        // TopStart makes the child offsets count from the canvas corner, the same frame the card's
        // fx and fy use.
        Box(Modifier.size(ART_W.dp, ART_H.dp), contentAlignment = Alignment.TopStart) {
            // 笔记本屏幕 + 录音胶囊
            Block(30, 22, 206, 124, FRAME, 10)
            Block(36, 28, 194, 112, SCREEN, 5)
            Block(54, 42, 120, 4, LINE, 2)
            Block(54, 52, 103, 4, LINE, 2)
            Block(54, 62, 77, 4, LINE, 2)
            Block(54, 72, 58, 4, REC_RED, 2, alpha = laptopNewA) // 落地时闪一下录音红

            // spacedBy with CenterHorizontally keeps the dot and bars as one centered group inside
            // the 72dp capsule.
            Row(
                modifier = Modifier
                    .offset(96.dp, 106.dp)
                    .size(72.dp, 20.dp)
                    .background(CAPSULE, RoundedCornerShape(10.dp)),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.padding(end = 3.dp).size(5.dp).background(REC_RED, CircleShape))
                Bars(LAPTOP_BARS, laptopLv)
            }

            // 笔记本底座
            Box(
                Modifier
                    .offset(14.dp, 146.dp)
                    .size(238.dp, 8.dp)
                    .background(BASE, RoundedCornerShape(bottomStart = 6.dp, bottomEnd = 6.dp))
            )

            // 手机阴影、屏幕 + 录音胶囊
            Block(220, 40, 74, 148, Color.Black, 16, alpha = 0.08f)
            // The phone is drawn after the laptop, so it covers the laptop frame's right edge
            // (laptop x 30–236, phone from 226). Its bottom at 34+148=182 passes the 168dp frame
            // and is cut off by the outer clip.
            Block(226, 34, 74, 148, FRAME, 16)
            Block(230, 38, 66, 140, SCREEN, 12)
            Block(239, 56, 46, 3, LINE, 1.5)
            Block(239, 64, 32, 3, LINE, 1.5)
            Block(239, 72, 24, 3, REC_RED, 1.5, alpha = phoneNewA)

            Row(
                modifier = Modifier
                    .offset(239.dp, 96.dp)
                    .size(48.dp, 16.dp)
                    .background(CAPSULE, RoundedCornerShape(8.dp)),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.padding(end = 2.dp).size(4.dp).background(REC_RED, CircleShape))
                Bars(PHONE_BARS, phoneLv)
            }

            // 飞行的录音纸条
            Column(
                modifier = Modifier
                    .offset(fx.value.dp, fy.value.dp)
                    .size(FILE_W.dp, FILE_H.dp)
                    .graphicsLayer {
                        // Alpha and scale are read inside the layer lambda, so they change the
                        // drawing without recomposition, and scale pivots on the card's center.
                        // The red top line is stroked at y=0 with double width, so the shadow's
                        // shape clip hides the upper half and leaves a 2.5dp band.
                        alpha = fa.value
                        scaleX = fs.value
                        scaleY = fs.value
                    }
                    .shadow(4.dp, RoundedCornerShape(4.dp))
                    .background(Color.White, RoundedCornerShape(4.dp))
                    .drawBehind {
                        // 纸条顶边一条录音红
                        drawLine(
                            color = REC_RED,
                            start = Offset(0f, 0f),
                            end = Offset(size.width, 0f),
                            strokeWidth = 2.5.dp.toPx() * 2,
                        )
                    }
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The top padding of 8dp pushes these grey lines below the red band.
                Box(Modifier.size(12.dp, 2.dp).background(LINE, RoundedCornerShape(1.dp)))
                Box(Modifier.size(12.dp, 2.dp).background(LINE, RoundedCornerShape(1.dp)))
                Box(Modifier.size(8.dp, 2.dp).background(LINE, RoundedCornerShape(1.dp)))
            }
        }
    }
}
