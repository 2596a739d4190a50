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

/**
 * 打开系统「输入法」设置后，用一个底部 Activity 作 overlay 提示用户开启本输入法。
 * 点击窗口外部即关闭，关闭时用 fade_out 切换。
 */
class ImeEnableHintActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.BOTTOM)
        // NOT_TOUCH_MODAL passes touches outside this bottom window to the settings screen below.
        // WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to onTouchEvent.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        // No dimming, so the settings list stays visible behind the hint.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val label = imeLabel(this)
        setContent { ImeEnableHintCard(label) { finish() } }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) { finish(); return true }
        return super.onTouchEvent(event)
    }

    override fun finish() {
        super.finish()
        // Must follow super.finish() for the fade-out to replace the default exit animation.
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    companion object {
        /** 直接打开系统输入法设置；仅在用户未开启本 IME 时，用「提示」overlay 盖在系统设置上。 */
        fun openImeSettings(ctx: Context): Boolean {
            // Starting the settings screen can throw, for example when no activity handles it.
            // That yields false instead of a crash.
            val opened = runCatching {
                ctx.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).apply {
                    // A non-Activity context needs NEW_TASK to start an activity.
                    if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }.isSuccess
            // 仅在用户未开启本 IME 时，用“提示”overlay 盖在系统设置上；已开启则不弹
            if (opened && !imeEnabled(ctx)) runCatching {
                ctx.startActivity(Intent(ctx, ImeEnableHintActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
            }
            // Reports only whether settings opened. A failed hint launch doesn't change it.
            return opened
        }

        /** 本 App 的 IME 是否已在系统输入法列表里被开启。 */
        private fun imeEnabled(ctx: Context): Boolean {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            return imm.enabledInputMethodList.any { it.packageName == ctx.packageName }
        }

        /** 从已安装的输入法列表里取本 App 的 IME 名，取不到用默认名。 */
        private fun imeLabel(ctx: Context): String {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val info = imm.inputMethodList.firstOrNull { it.packageName == ctx.packageName }
            return info?.loadLabel(ctx.packageManager)?.toString() ?: "流声AI输入法"
        }
    }
}
