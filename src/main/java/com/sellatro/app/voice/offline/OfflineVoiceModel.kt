/*
 * Lists the model files with their exact sizes and places them under the no-backup directory. The
 * model counts as ready only when every file has exactly its listed length, so a missing or
 * partial file fails.
 */
package com.sellatro.app.voice.offline

import android.content.Context
import java.io.File

object OfflineVoiceModel {
    const val DIRECTORY = "sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17"
    const val BASE_URL = "https://downloads.example/models/$DIRECTORY/"
    val files = listOf(
        ModelFile("model.int8.onnx", 239_233_841L),
        ModelFile("tokens.txt", 315_894L),
    )
    val totalBytes = files.sumOf(ModelFile::bytes)

    fun directory(ctx: Context): File = File(ctx.noBackupFilesDir, "OfflineVoice/$DIRECTORY")

    fun ready(ctx: Context): Boolean = files.all { File(directory(ctx), it.name).length() == it.bytes }

    data class ModelFile(val name: String, val bytes: Long)
}
