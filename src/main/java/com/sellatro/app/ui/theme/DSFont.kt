/*
 * A fixed sp font-size scale made of plain constants that do not depend on composition. Some steps
 * share a value, such as stat and pageTitle at 26 and body and headline at 17, but each one is
 * edited separately.
 */
package com.sellatro.app.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** 字号阶梯。 */
object DSFont {
    val statSmall = 18.sp

    val stat = 26.sp

    val unit = 11.sp

    val value = 14.sp

    val pageTitle = 26.sp

    val navTitle = 16.sp

    val row = 15.sp

    val content = 14.sp

    val caption = 12.sp

    val body = 17.sp

    val headline = 17.sp

    val subhead = 15.sp

    val footnote = 13.sp

    val meta = 12.sp

    val tiny = 10.sp

    val micro = 9.sp

    // 别名
    @get:JvmName("getRowAlias") val Row = row

    /**
     * Row and Caption take their values from row and caption at initialisation. JvmName keeps
     * their getters from clashing with the lowercase ones.
     */
    @get:JvmName("getCaptionAlias") val Caption = caption

    /** 标签字体（系统字体）。 */
    val labelFamily: FontFamily = FontFamily.Default
}
