/*
 * Runs a looping two-way transfer demo as a set of Compose Animatable floats plus an observable
 * caption for UI code to read. loop() resets every value once, then runs twelve beats forever.
 * Each beat suspends until its tweens and trailing delay finish, so beats never overlap. The chip
 * position and scale values are reused by both directions.
 */
package com.sellatro.app.ui.pages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 跨设备演示动画：电脑复制 → 手机可粘贴，手机传文件 → 电脑收到。
// 12 步顺序驱动。go() 让一组 Animatable 并行补间，步骤间停顿靠 delay()。
class HeroAnim {
    /**
     * The first transfer shows the chip through chipAlpha. The second moves the same chipX/chipY
     * but shows it through fileAlpha, with chipAlpha kept at 0.
     */
    val chipX = Animatable(0f); val chipY = Animatable(0f)
    val chipAlpha = Animatable(0f); val chipScale = Animatable(0.82f); val fileAlpha = Animatable(0f)
    val leftScale = Animatable(1f); val monScale = Animatable(1f); val rightScale = Animatable(1f)
    val leftText = Animatable(0f); val monText = Animatable(1f); val rightText = Animatable(0f)
    val leftFile = Animatable(1f); val monFile = Animatable(0f)
    val leftRail = Animatable(0f); val rightRail = Animatable(0f)
    val leftRailScale = Animatable(0.9f); val rightRailScale = Animatable(0.9f)
    val pulseX = Animatable(0f); val pulseAlpha = Animatable(0f); val pulseScale = Animatable(0.72f)
    val checkX = Animatable(0f); val checkAlpha = Animatable(0f); val checkScale = Animatable(0.72f)
    val phaseAlpha = Animatable(1f)
    /**
     * The caption text swaps instantly, so beats fade phaseAlpha out before changing it and fade
     * it back in afterwards.
     */
    var phase by mutableStateOf("电脑复制 · 手机可粘贴")

    /**
     * coroutineScope returns only after every launched tween ends, so all targets in one call
     * animate in parallel and finish together.
     */
    private suspend fun go(ms: Int, easing: Easing, vararg to: Pair<Animatable<Float, *>, Float>) {
        coroutineScope { to.forEach { (a, v) -> launch { a.animateTo(v, tween(ms, easing = easing)) } } }
    }

    // 所有动画值恢复初始状态。
    private suspend fun reset() {
        chipX.snapTo(0f); chipY.snapTo(0f); chipAlpha.snapTo(0f); chipScale.snapTo(0.82f); fileAlpha.snapTo(0f)
        leftScale.snapTo(1f); monScale.snapTo(1f); rightScale.snapTo(1f)
        leftText.snapTo(0f); monText.snapTo(1f); rightText.snapTo(0f)
        leftFile.snapTo(1f); monFile.snapTo(0f)
        leftRail.snapTo(0f); rightRail.snapTo(0f); leftRailScale.snapTo(0.9f); rightRailScale.snapTo(0.9f)
        pulseAlpha.snapTo(0f); pulseScale.snapTo(0.72f); checkAlpha.snapTo(0f); checkScale.snapTo(0.72f)
        phase = "电脑复制 · 手机可粘贴"; phaseAlpha.snapTo(1f)
    }

    /**
     * This never returns and ends only when the calling coroutine is cancelled. Because reset runs
     * once, the last beat must restore what beat 0 expects.
     */
    suspend fun loop() { reset(); while (true) for (step in 0..11) beat(step) }

    // 落点：冲击波和勾号移到 x 处，回到弹出前的起始状态。
    private suspend fun arrive(x: Float) {
        // Pulse alpha jumps to 0.58, then the following go fades it to 0 while its scale grows
        // from 0.72 to 1.72, giving an expanding fading ring.
        pulseX.snapTo(x); pulseAlpha.snapTo(0.58f); pulseScale.snapTo(0.72f); checkX.snapTo(x); checkScale.snapTo(0.72f)
    }

    private suspend fun beat(step: Int) {
        when (step) {
            0 -> { phase = "电脑复制 · 手机可粘贴"; go(460, POP, chipAlpha to 1f, chipScale to 1f, monText to 0f, rightRail to 1f, rightRailScale to 1.08f, phaseAlpha to 1f); delay(220) }
            // Beats 1 and 2 split the flight into an arc: rise to y -14 while enlarging, then land
            // at x 113.
            1 -> go(380, FLY, chipX to 63.28f, chipY to -14f, chipScale to 1.10f)
            2 -> go(340, FLY, chipX to 113f, chipY to 0f, chipScale to 0.78f)
            3 -> { arrive(113f); go(520, POP, chipAlpha to 0f, rightText to 1f, rightScale to 1.045f, pulseAlpha to 0f, pulseScale to 1.72f, checkAlpha to 1f, checkScale to 1f); delay(20) }
            // 电脑→手机收尾：右轨熄灭，勾号和阶段文字淡出。
            4 -> { go(300, POP, rightScale to 1f, checkAlpha to 0f, checkScale to 0.82f, rightRail to 0f, rightRailScale to 0.9f, phaseAlpha to 0f); delay(140) }
            // 手机→电脑：文件从手机飞到电脑。
            5 -> { chipX.snapTo(-113f); chipY.snapTo(0f); chipScale.snapTo(0.82f); chipAlpha.snapTo(0f); fileAlpha.snapTo(0f); phase = "手机传文件 · 电脑收到"; go(460, POP, phaseAlpha to 1f, fileAlpha to 1f, chipScale to 1f, leftFile to 0f, leftRail to 1f, leftRailScale to 1.08f); delay(220) }
            // This mirrors beats 1 and 2: from -113 the first leg again travels 63.28 units, to
            // -49.72, before landing at 0.
            6 -> go(380, FLY, chipX to -49.72f, chipY to -14f, chipScale to 1.10f)
            7 -> go(340, FLY, chipX to 0f, chipY to 0f, chipScale to 0.90f)
            // Same pop as beat 3, but at x 0, revealing monFile instead of the right text.
            8 -> { arrive(0f); go(520, POP, fileAlpha to 0f, monFile to 1f, monScale to 1.045f, pulseAlpha to 0f, pulseScale to 1.72f, checkAlpha to 1f, checkScale to 1f); delay(20) }
            9 -> { go(300, POP, monScale to 1f, checkAlpha to 0f, checkScale to 0.82f, leftRail to 0f, leftRailScale to 0.9f, phaseAlpha to 0f); delay(120) }
            // The else branch handles step 11. It hides the chip at the origin and returns texts
            // and files to their reset values.
            10 -> { phase = "同一账号 · 文字和文件都同步"; go(360, POP, leftText to 1f, rightText to 1f, phaseAlpha to 1f); delay(420) }
            else -> { chipX.snapTo(0f); chipY.snapTo(0f); chipScale.snapTo(0.82f); chipAlpha.snapTo(0f); fileAlpha.snapTo(0f); go(280, LinearEasing, leftText to 0f, rightText to 0f, monFile to 0f, monText to 1f, leftFile to 1f, phaseAlpha to 0f); delay(140) }
        }
    }
}
