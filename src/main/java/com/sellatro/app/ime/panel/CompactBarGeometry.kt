package com.sellatro.app.ime.panel

/**
 * 紧凑顶栏中翻译键相对居中的偏移。左区宽 leftW=(barW−micD)/2 容纳 3 个键与 4 条间隙；
 * d = micD/2 + leftW − (keyW/2 + gap)，返回 d/2，d≤0 时为 0。[keyW]/[micD] 默认取顶栏常量 44。
 */
fun compactTransShift(
  barW: Float,
  keyW: Float = 44f,
  micD: Float = 44f,
): Float {
  // Example: barW 360 with defaults gives leftW 158, gap 6.5, d 151.5, shift 75.75.
  val leftW = (barW - micD) / 2f
  val gap = (leftW - 3f * keyW) / 4f
  val d = micD / 2f + leftW - (keyW / 2f + gap)
  return if (d <= 0f) 0f else d / 2f
}
