/*
 * Key-press vibration: keyTap plays the key sound first, then vibrates at the stored intensity
 * with a 28 ms throttle when haptics are enabled. preview vibrates without the throttle. The
 * Vibrator and click-primitive support are looked up once and cached in volatile fields.
 */
package com.sellatro.app.core

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.sellatro.app.BuildConfig
import com.sellatro.app.store.HapticPref

/**
 * 按键触感反馈。
 *
 * 优先走 [VibrationEffect.Composition.PRIMITIVE_CLICK]（Android 11+ 且设备支持该 primitive）；
 * 否则有振幅控制时用固定时长、按强度调振幅的 `oneShot`，再不行就按强度调时长。
 */
object Haptics {

    @Volatile
    private var lastAt = 0L

    /** 两次相邻键震的最小间隔。 */
    private const val MIN_GAP_MS = 28L

    /** 振幅控制路径下 oneShot 的时长（毫秒）。 */
    private const val TAP_MS = 14L

    /** 无振幅控制时按强度在此区间内取时长（毫秒）。 */
    private const val FALLBACK_MIN_MS = 8L
    private const val FALLBACK_MAX_MS = 22L

    fun keyTap(ctx: Context) {
        KeySound.tap(ctx)                                           // 音效独立于震感设置，自己判开关
        if (!HapticPref.enabled(ctx)) return
        vibrate(ctx, HapticPref.intensity(ctx), throttle = true)
    }

    /** 设置页「试一下」：跟随用户当前拖动的强度即时感受，不走防抖。 */
    fun preview(ctx: Context, intensity: Int) {
        vibrate(ctx, intensity, throttle = false)
    }

    @Volatile
    private var vibrator: Vibrator? = null
    @Volatile
    private var clickPrimitive: Boolean? = null
    @Volatile
    private var logged = false

    private fun vibrator(ctx: Context): Vibrator? {
        vibrator?.let { return it }
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        }
        vibrator = v
        return v
    }

    private fun vibrate(ctx: Context, strength: Int, throttle: Boolean) {
        if (strength <= 0) return
        val now = System.currentTimeMillis()
        // lastAt is stamped before the vibrator checks, so a call that finds no vibrator still
        // starts a new gap window.
        if (throttle && now - lastAt < MIN_GAP_MS) return
        lastAt = now
        val v = vibrator(ctx) ?: return
        if (!v.hasVibrator()) return

        // Branch order picks the richest effect the device supports; in the duration fallback,
        // strength 50 gives 8 + 50*14/100 = 15 ms and 100 gives 22 ms.
        val (path, effect) = when {
            // Strength 50 scales the click to 0.5; strength 3 gives 0.03, which is raised to the
            // 0.05 floor.
            supportsClick(v) -> {
                "primitive-click" to VibrationEffect.startComposition()
                    .addPrimitive(
                        VibrationEffect.Composition.PRIMITIVE_CLICK,
                        (strength / 100f).coerceIn(0.05f, 1f),
                    ).compose()
            }

            // Strength 50 yields amplitude 50*255/100 = 127 for a 14 ms pulse.
            v.hasAmplitudeControl() -> "oneshot-amplitude" to VibrationEffect.createOneShot(
                TAP_MS,
                (strength * 255 / 100).coerceIn(1, 255), // 强度 0-100 映射到振幅 1-255
            )

            else -> "oneshot-duration" to VibrationEffect.createOneShot(
                FALLBACK_MIN_MS + strength * TAP_MS / 100, // strength 0-100，强度越大时长越长
                VibrationEffect.DEFAULT_AMPLITUDE,
            )
        }
        // A throwing vibrate call is caught and shows up only as ok=false in the debug log.
        val ok = runCatching { v.vibrate(effect) }.isSuccess
        // Only the first vibration in the process is logged, and only in debug builds.
        if (BuildConfig.DEBUG && !logged) {
            logged = true
            Log.i("Haptics", "path=$path 强度=$strength 发出=$ok")
        }
    }

    private fun supportsClick(v: Vibrator): Boolean {
        clickPrimitive?.let { return it }
        // Support is queried only on API 30+, and an exception counts as unsupported; the result
        // is cached even when false.
        val ok = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            runCatching {
                v.areAllPrimitivesSupported(VibrationEffect.Composition.PRIMITIVE_CLICK)
            }.getOrDefault(false)
        clickPrimitive = ok
        return ok
    }
}
