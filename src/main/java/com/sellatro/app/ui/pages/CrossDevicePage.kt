package com.sellatro.app.ui.pages

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.DSSpace

private const val NAME_MAX = 64
private const val HEARTBEAT_MS = 30_000L

private const val PHASE_COPY = "电脑复制 · 手机可粘贴"
private const val PHASE_DONE = "同一账号 · 文字和文件都同步"
private const val PHASE_FILE = "手机传文件 · 电脑收到"

private val FLY = CubicBezierEasing(0.35f, 0f, 0.2f, 1f)
private val POP = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
/**
 * Same control points as POP, under its own name for row motion.
 */
private val ROW_CURVE = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

/**
 * Horizontal offsets mirror around the monitor at 0: phones at ±113, rails at ±78.
 */
private const val X_LEFT_PHONE = -113f
private const val X_LEFT_RAIL = -78f
private const val X_MONITOR = 0f
private const val X_RIGHT_RAIL = 78f
private const val X_RIGHT_PHONE = 113f
private const val CHIP_SMALL = 0.82f
private const val CHIP_POP = 1.10f
private const val DEVICE_POP = 1.045f
private const val ARC_Y = -14f

private val STAGE_H = 108.dp
private val LINE_W = 2.dp
private val PHONE_W = 46.dp
private val PHONE_H = 82.dp
private val LAPTOP_LIP_W = 132.dp
private val DEV_GAP = 24.dp
private val ACTION_D = 40.dp
/**
 * Two 40dp action buttons plus md and lg spacing, so 80dp plus both spacing tokens.
 */
private val ACTIONS_W = (ACTION_D * 2) + DSSpace.md + DSSpace.lg
private val OK_GREEN = Color(0xFF34C759)
