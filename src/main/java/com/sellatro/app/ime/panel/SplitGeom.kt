package com.sellatro.app.ime.panel

// 分体单次渲染产物（键帽宽 / 找词区宽 / 左右侧），纯几何、无副作用；
// 不分体时 active=false，其余宽度为 0。
data class SplitGeom(
    val active: Boolean,
    val keysWidth: Float,
    val keysOnLeft: Boolean,
    val finderWidth: Float,
    val gap: Float,
)
