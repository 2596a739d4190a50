package com.sellatro.app.store

/**
 * 接收进度：[id] 对应的传输已收 [received] / 共 [total]。
 */
data class ReceiveProgress(val id: String, val received: Long, val total: Long)
