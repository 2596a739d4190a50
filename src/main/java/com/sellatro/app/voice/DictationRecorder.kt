package com.sellatro.app.voice

import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.store.UsageStats
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * polishProvider is a Ref, so the provider name is read when invoke runs, not when the object is
 * built.
 */
internal class DictationRecorder(
    private val controller: VoiceController,
    private val seconds: Double,
    private val finalText: String,
    private val cleaned: String,
    private val output: String,
    private val polishProvider: Ref.ObjectRef<String>,
) {
    operator fun invoke() {
        // 统计用量：听写时长与定稿字数。
        UsageStats.record(controller.appCtx, seconds, finalText.length)
        // 隐私模式：不记录密码框里说的话（但用量已计上）。
        // id = clipId；无 clip 则 UUID 兜底。
        if (!controller.hostIsPassword) DictationRecordStore.add(controller.appCtx, DictationRecord(controller.clipId.ifEmpty { UUID.randomUUID().toString() }, controller.task, System.currentTimeMillis(), cleaned, finalText, seconds, output.length, polishProvider = polishProvider.element))
    }
}
