package com.sellatro.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * 圆角阶梯：sm 6（小按钮/胶囊）· md 10（输入框）· lg 同卡片圆角 14。
 */
object DSRadius {
    val sm = 6.dp
    val md = 10.dp
    val lg = DS.cardRadius
}
