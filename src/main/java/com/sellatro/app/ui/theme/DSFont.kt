package com.sellatro.app.ui.theme

import androidx.compose.ui.unit.sp

/** 字号阶梯。 */
object DSFont {
    val statSmall = 18.sp

    /**
     * Equals pageTitle; changing one leaves the other unchanged.
     */
    val stat = 26.sp

    val unit = 11.sp

    val value = 14.sp

    val pageTitle = 26.sp

    val navTitle = 16.sp

    val row = 15.sp

    val content = 14.sp

    val caption = 12.sp
}
