package com.sellatro.app.store

/**
 * 一条听写记录。
 */
data class DictationRecord(
    val id: String,
    val task: String,
    val occurredAt: Long,
    val recognizedText: String,
    val outputText: String,
    val durationSec: Double,
    val charCount: Int,
    val synced: Boolean = false,

    // 本条实际生效的精修源，默认 ""
    val polishProvider: String = "",
)
