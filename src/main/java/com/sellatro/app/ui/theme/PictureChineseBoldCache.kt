/*
 * Lazily builds one process-wide Compose FontFamily for bold Chinese text and memoizes it. get is
 * the only entry point: it checks the volatile field first and takes the object lock only while
 * nothing is stored yet.
 */
package com.sellatro.app.ui.theme

import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontStyle
import android.os.Build
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.Font as ComposeFont
import com.sellatro.app.R

/**
 * picture 主题专用的"汉字 Bold 字重" FontFamily —— 仍是 HarmonyOS Sans SC，**仅** wght 轴设为 Bold 700。
 *
 * - API 29+：通过 `Font.Builder.setFontVariationSettings("'wght' 700")`，基于 [HarmonyFontCache.chineseFont]
 *   的字体重新构建并设置轴值；
 * - 更低版本：直接以 Bold 字重加载 R.font.harmonyos_sans_sc。
 *
 * 缓存：单例，进程级一份；`@Volatile` + DCL。
 */
private object PictureChineseBoldCache {

    /**
     * Volatile makes the value written under the lock visible to the lock-free read in get.
     */
    @Volatile
    private var cached: FontFamily? = null

    fun get(ctx: Context): FontFamily {
        // Once set, ctx is ignored, so later callers share whatever the first call built.
        cached?.let { return it }
        return synchronized(this) {
            // Two threads can both miss the fast path; this recheck stops the second from building
            // another family.
            cached?.let { return it }
            val family = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val chineseBase = HarmonyFontCache.chineseFont(ctx)
                val boldFont = Font.Builder(chineseBase)
                    .setFontVariationSettings("'wght' 700")
                    .setWeight(700)
                    .build()
                val boldFamily = android.graphics.fonts.FontFamily.Builder(boldFont).build()
                val boldTypeface = Typeface.CustomFallbackBuilder(boldFamily)
                    .setStyle(FontStyle(700, FontStyle.FONT_SLANT_UPRIGHT))
                    .build()
                FontFamily(boldTypeface)
            } else {
                // API 29 以下：以 Bold 字重加载 HarmonyOS Sans SC 资源。
                FontFamily(ComposeFont(R.font.harmonyos_sans_sc, FontWeight.Bold))
            }
            // Stored only after building succeeds; if building throws, cached stays null and the
            // next call retries.
            cached = family
            family
        }
    }
}
