/*
 * Builds a keyboard FontFamily once and keeps it in memory. On API 29 and up it draws with the
 * Latin font and falls back to the Chinese font for characters the Latin font lacks. Below API 29
 * it uses only the Latin font. chineseFont caches the Chinese platform Font on its own, and get
 * reuses it for the fallback family. Both methods use a volatile check followed by a synchronized
 * recheck on this object, so each font is built once.
 */
package com.sellatro.app.ui.theme

import android.content.Context

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import com.sellatro.app.R

/**
 * 键盘字体缓存。
 * 数据源: picture_keyboard_latin.ttf（字母/数字/符号）
 *        + harmonyos_sans_sc.ttf（中文/CJK）
 * 渲染: Typeface.CustomFallbackBuilder — Latin 主体 + SC 中文 fallback
 */
object HarmonyFontCache {
    @Volatile private var cached: FontFamily? = null
    @Volatile private var chinese: android.graphics.fonts.Font? = null

    /** 中文 Font 单独缓存：供需要 android.graphics.fonts.Font 的调用方复用，
     *  免除 harmonyos_sans_sc.ttf 二次 build。 */
    fun chineseFont(ctx: Context): android.graphics.fonts.Font {
        chinese?.let { return it }
        synchronized(this) {
            // The value is checked again under the lock because another thread may have built and
            // stored it while this one waited.
            chinese?.let { return it }
            val fb = android.graphics.fonts.Font.Builder(ctx.resources, R.font.harmonyos_sans_sc).build()
            chinese = fb
            return fb
        }
    }

    fun get(ctx: Context): FontFamily {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            // The platform Font.Builder and Typeface.CustomFallbackBuilder exist only from API 29
            // (Q), hence the version split.
            val family = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // 主字体: Latin/数字/符号
                val latinFont = android.graphics.fonts.Font.Builder(
                    ctx.resources, R.font.picture_keyboard_latin
                ).build()
                val latinFamily = android.graphics.fonts.FontFamily.Builder(latinFont).build()
                // Fallback: HarmonyOS Sans SC（中文）
                val zhFamily = android.graphics.fonts.FontFamily
                    .Builder(chineseFont(ctx)).build()
                // CustomFallbackBuilder：优先 Latin，缺字符回落中文
                FontFamily(
                    android.graphics.Typeface.CustomFallbackBuilder(latinFamily)
                        .addCustomFallback(zhFamily)
                        .build()
                )
            } else {
                // On older devices no Chinese fallback is attached here; only the Latin resource
                // is loaded.
                FontFamily(Font(R.font.picture_keyboard_latin))
            }
            cached = family
            return family
        }
    }
}
