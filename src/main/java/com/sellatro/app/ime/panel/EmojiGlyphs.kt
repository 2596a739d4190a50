package com.sellatro.app.ime.panel

import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap

/**
 * 用 Paint.hasGlyph 检测 emoji 在当前设备上是否能被字体渲染。
 *
 * 结果按 emoji 序列缓存。
 */
object EmojiGlyphs {
    /**
     * A default Paint, so hasGlyph checks its default typeface.
     */
    private val paint = Paint()
    private val cache = ConcurrentHashMap<String, Boolean>()

    /**
     * Cached per string and never evicted.
     */
    fun renderable(emoji: String): Boolean =
        cache.getOrPut(emoji) { paint.hasGlyph(emoji) }
}
