/*
 * Opens the system input-method settings and, if this app's IME is not yet enabled there, lays a
 * bottom-anchored hint activity over them. openImeSettings is the entry point: it starts the
 * settings screen first and starts ImeEnableHintActivity only when that start succeeded. The
 * activity shrinks its window to a strip at the screen bottom, lets touches elsewhere reach the
 * settings screen, and finishes on any outside touch or a tap on the card. ImeEnableHintCard
 * drives a looping demo from a 12-step tick counter that both HintToggle and the finger dot read.
 */
package com.sellatro.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.components.BrandMark
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import kotlinx.coroutines.delay

/**
 * 打开系统「输入法」设置后，用一个底部 Activity 作 overlay 提示用户开启本输入法。
 * 点击窗口外部即关闭，关闭时用 fade_out 切换。
 */
class ImeEnableHintActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full width with wrap-content height and bottom gravity makes the window a strip at the
        // screen bottom instead of a full-screen page.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
        // NOT_TOUCH_MODAL passes touches outside the strip to the settings beneath,
        // WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE for onTouchEvent, and clearing
        // DIM_BEHIND keeps the settings undimmed.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val label = imeLabel(this)
        // The card's dismiss callback calls finish, so a card tap and an outside touch close the
        // hint the same way.
        setContent { ImeEnableHintCard(label) { finish() } }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true consumes the outside event after closing.
        if (event.action == MotionEvent.ACTION_OUTSIDE) { finish(); return true }
        return super.onTouchEvent(event)
    }

    override fun finish() {
        super.finish()
        // Called after super.finish, this replaces the exit animation with fade_out and no enter
        // animation for every close path.
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    companion object {
        /** 直接打开系统输入法设置；仅在用户未开启本 IME 时，用「提示」overlay 盖在系统设置上。 */
        fun openImeSettings(ctx: Context): Boolean {
            // runCatching turns a failed start, such as no activity handling the action, into
            // opened = false instead of a crash.
            val opened = runCatching {
                ctx.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).apply {
                    // A non-Activity context needs NEW_TASK to start an activity.
                    if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }.isSuccess
            // 仅在用户未开启本 IME 时，用“提示”overlay 盖在系统设置上；已开启则不弹
            if (opened && !imeEnabled(ctx)) runCatching {
                // The hint always starts in a new task with no launch animation, and a failure
                // here is swallowed without changing the returned value.
                ctx.startActivity(Intent(ctx, ImeEnableHintActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
            }
            // The result says only whether the settings screen opened, not whether the hint
            // appeared.
            return opened
        }

        /** 本 App 的 IME 是否已在系统输入法列表里被开启。 */
        private fun imeEnabled(ctx: Context): Boolean {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Matching by package name means any input method this package declares counts as
            // enabled.
            return imm.enabledInputMethodList.any { it.packageName == ctx.packageName }
        }

        /** 从已安装的输入法列表里取本 App 的 IME 名，取不到用默认名。 */
        private fun imeLabel(ctx: Context): String {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val info = imm.inputMethodList.firstOrNull { it.packageName == ctx.packageName }
            // The fixed name is used when no installed input method belongs to this package or its
            // label is null.
            return info?.loadLabel(ctx.packageManager)?.toString() ?: "流声AI输入法"
        }
    }
}

// 引导点亮输入法的提示卡：内置开关示范动画；点卡关闭，无关闭按钮。
// 说明文字：操作步骤 + 安全/隐私。
private val CARD_BG = Color(0xFF1C1D1C); private val SYS_BLUE = Color(0xFF2F6BD8)

@Composable
internal fun ImeEnableHintCard(label: String, onDismiss: () -> Unit) {
    // 点击手势：停留多一拍 → 移向开关（按下）→ 回弹，循环示范
    val t = remember { mutableIntStateOf(0) }
    // t steps every 250 ms through 0..11 and wraps, so one demo cycle lasts 12 × 250 ms = 3 s,
    // looping until the card leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(250); t.intValue = (t.intValue + 1) % 12 } }
    // The toggle is on for ticks 5 through 10, 1.5 s per cycle, turning on one tick after the
    // press at tick 4 and off again at tick 11.
    val on = t.intValue in 5..10
    val shown = remember { mutableStateOf(false) }
    // Setting shown only after the first composition makes enter animate from 0 to 1 instead of
    // starting at 1.
    LaunchedEffect(Unit) { shown.value = true }
    // 入场：整卡上浮 + 淡入
    val enter by animateFloatAsState(if (shown.value) 1f else 0f, tween(260), label = "enter")
    // With indication = null this source lets the whole card take taps without a ripple.
    val src = remember { MutableInteractionSource() }

    // Modifier order matters: the first padding is a margin outside the dark background, alpha and
    // offset move the whole card, and the last padding lies inside the background and the click
    // area; at enter = 0.5 the card is half opaque and 12 dp low.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 12.dp)
            .alpha(enter)
            .offset(y = 24.dp * (1f - enter))
            .background(CARD_BG, RoundedCornerShape(30.dp))
            .clickable(interactionSource = src, indication = null, onClick = onDismiss)
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 16.dp),
    ) {
        // 标题行（白卡 + 品牌标识 + 开关示范）
        Row(
            Modifier.fillMaxWidth().height(66.dp).background(Color.White, RoundedCornerShape(22.dp)).padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandMark(30.dp, 8.dp)
            AppleLabel(label, Modifier.weight(1f), color = Color(0xFF1A1A1A), fontSize = 19.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // 开关示范：手指圆点 淡入 → 上移 → 按下 → 开关变蓝
            Box(contentAlignment = Alignment.Center) {
                HintToggle(on)
                // The finger dot fades in at tick 1 and fades out after tick 6.
                val da by animateFloatAsState(if (t.intValue in 1..6) 1f else 0f, tween(200), label = "dotA")
                // The dot starts 26 dp low and rises from tick 2 over 400 ms; when t wraps to 0 it
                // drops back while already faded out.
                val dy by animateDpAsState(if (t.intValue >= 2) 0.dp else 26.dp, tween(400), label = "dotY")
                // At tick 4 the dot scales to 0.84 and its inner shade darkens from 0.22 to 0.38
                // alpha to mimic a press.
                Box(
                    Modifier
                        .offset(x = 8.dp, y = dy + 6.dp).alpha(da).scale(if (t.intValue == 4) 0.84f else 1f)
                        .size(30.dp).shadow(6.dp, CircleShape).background(Color(0xE6FFFFFF), CircleShape)
                        .border(2.dp, Color(0xF2FFFFFF), CircleShape), Alignment.Center,
                ) { Box(Modifier.size(22.dp).background(Color.Black.copy(alpha = if (t.intValue == 4) 0.38f else 0.22f), CircleShape)) }
            }
        }
        // 说明：操作步骤 + 安全/隐私
        Row(
            Modifier.padding(start = 8.dp, end = 8.dp, top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
        ) {
            // The icon is decorative, so it has no content description.
            AppleIcon(Icons.Outlined.Info, null, Modifier.padding(top = 2.dp).size(18.dp), Color.White.copy(alpha = 0.85f))
            AppleLabel(
                "打开「" + label + "」，系统弹出提示时点「确定」。这是安卓的标准步骤，流声不会保存你输入的密码等敏感信息。",
                color = Color.White.copy(alpha = 0.92f), fontSize = 15.sp, lineHeight = 22.sp,
            )
        }
    }
}

@Composable
private fun HintToggle(on: Boolean) {
    val bg by animateColorAsState(if (on) SYS_BLUE else Color(0xFFB9BBB8), tween(200), label = "tgBg")
    // The knob's x is 3 dp when off and 25 dp when on, since the 54 dp track minus the 26 dp knob
    // minus a 3 dp margin leaves 25 dp.
    val x by animateDpAsState(if (on) 25.dp else 3.dp, tween(200), label = "tgX")
    Box(Modifier.size(54.dp, 32.dp).background(bg, RoundedCornerShape(16.dp)), Alignment.TopStart) {
        // A 3 dp y offset centers the 26 dp knob in the 32 dp track, since (32 - 26) / 2 = 3.
        Box(Modifier.offset(x, 3.dp).size(26.dp).background(Color.White, CircleShape))
    }
}
