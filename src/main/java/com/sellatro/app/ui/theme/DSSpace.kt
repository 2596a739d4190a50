package com.sellatro.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 间距常量:
 *   - Page Padding: 20dp   （页面左右内边距）
 *   - Section Gap:  24dp
 */
object DSSpace {
    /**
     * Steps grow by 4dp, from xs up to section.
     */
    val xs   = 4.dp
    val sm   = 8.dp
    val s    = sm
    val md   = 12.dp
    val lg   = 16.dp
    val page = 20.dp     // Page Padding
    val section = 24.dp  // Section Gap
}

/** 单值间距令牌。 */
object DSSpacing {
    val s18 = 18.dp
}
