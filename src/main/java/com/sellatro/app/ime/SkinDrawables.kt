package com.sellatro.app.ime

import android.content.Context

/** Resolve the keyboard background drawable for a skin (see [skinBgNameFor]), null if absent. */
fun skinBgResId(ctx: Context, mode: String): Int? {
    // The existence check is passed in so skinBgNameFor has no Android dependency. The id is then
    // looked up a second time.
    val name = skinBgNameFor(mode) { drawableId(ctx, it) != null } ?: return null
    return drawableId(ctx, name)
}

/**
 * getIdentifier returns 0 when nothing matches, and that becomes null here.
 */
private fun drawableId(ctx: Context, name: String): Int? =
    ctx.resources.getIdentifier(name, "drawable", ctx.packageName).let { if (it == 0) null else it }

/**
 * 键盘背景图名纯逻辑（无 Android 依赖）：优先约定名 `skin_bg_<mode>`，
 * 否则回落皮肤声明的图片名；`skin_prev_*` 命名的图永不用作背景。
 */
internal fun skinBgNameFor(mode: String, exists: (String) -> Boolean): String? {
    val conventional = "skin_bg_$mode"
    // The conventional background wins over a declared image. skinCardResId checks them in the
    // opposite order.
    if (exists(conventional)) return conventional
    val declared = skinImageName(mode) ?: return null
    if (declared.startsWith("skin_prev_")) return null
    return if (exists(declared)) declared else null
}

/**
 * 选皮肤卡片的展示图：优先皮肤声明的图片，没有才回落 `skin_bg_<mode>`。
 */
fun skinCardResId(ctx: Context, mode: String): Int? =
    skinImageName(mode)?.let { drawableId(ctx, it) } ?: drawableId(ctx, "skin_bg_$mode")
