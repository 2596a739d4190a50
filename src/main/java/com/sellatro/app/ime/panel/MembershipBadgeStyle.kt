package com.sellatro.app.ime.panel

import androidx.compose.ui.graphics.Color

/** 宽度在 1..379dp 时使用紧凑徽章 */
fun membershipBadgeCompact(widthDp: Int): Boolean = widthDp in 1 until 380
/** 会员徽章颜色区分：Free 灰、Pro 金、Ultra 紫（深浅色分别调色盘），未知等级返回 null */
internal fun membershipBadgeStyle(tier: String, dark: Boolean): MembershipBadgePalette? = when (tier) {
    "free" -> if (dark) MembershipBadgePalette("Free", Color(0xFFC4C6CB), Color(0xFF2D2E31), Color(0xFF45464B))
              else MembershipBadgePalette("Free", Color(0xFF555B65), Color(0xFFECEEF1), Color(0xFFC8CDD5))
    "pro" -> if (dark) MembershipBadgePalette("Pro", Color(0xFFF2CC72), Color(0xFF3B3220), Color(0xFF8B733E))
             else MembershipBadgePalette("Pro", Color(0xFF79520A), Color(0xFFFFF0C9), Color(0xFFD9B666))
    "ultra" -> if (dark) MembershipBadgePalette("Ultra", Color(0xFFBAC0FF), Color(0xFF30314B), Color(0xFF777DC0))
               else MembershipBadgePalette("Ultra", Color(0xFF5145A0), Color(0xFFEEEBFF), Color(0xFFABA1DD))
    else -> null
}
