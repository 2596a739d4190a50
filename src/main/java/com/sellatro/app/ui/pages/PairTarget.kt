package com.sellatro.app.ui.pages

/** 配对目标 */
data class PairTarget(val code: String, val toDeviceId: String, val toName: String, val crossAccount: Boolean)
