/*
 * Records voice clips as 16 kHz mono 16-bit WAV files in a voice folder under the app's files
 * directory, one file per id. begin truncates the file and writes a 44-byte header with zero
 * lengths, then returns a Writer that appends PCM frames and counts their bytes. finish rewrites
 * the header with the real lengths and then trims the folder to MAX_CLIPS, deleting the oldest
 * files first. A Writer should end with finish or abort, because only these close its file handle.
 */
package com.sellatro.app.voice

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile

/**
 * 录音音频文件本地归档，文件名即条目 id：
 *  1. [begin]：建文件并写 WAV 头占位；
 *  2. [Writer.write]：追加 PCM；
 *  3. [Writer.finish]：回写 RIFF/data 真实长度；超出上限则淘汰最旧的 wav 文件。
 *
 * 格式 16kHz 单声道 pcm_s16le，WAV 头按小端逐字节拼成。
 */
object VoiceClipStore {
    /** 本地保留的 wav 文件上限，超出时由 [Writer.finish] 淘汰最旧的。 */
    const val MAX_CLIPS = 1000

    private const val TAG = "VoiceClipStore"

    /**
     * mkdirs runs on every call, so the helpers below never list a missing folder; if listing
     * still fails, they treat it as empty.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "voice").apply { mkdirs() }

    fun clipFile(ctx: Context, id: String) = File(dir(ctx), "$id.wav")

    /** 音频目录下 .wav 文件数。 */
    fun count(ctx: Context): Int = dir(ctx).listFiles()?.count { it.extension == "wav" } ?: 0

    /** 全部 .wav 文件占用字节数。 */
    fun totalBytes(ctx: Context): Long =
        dir(ctx).listFiles()?.filter { it.extension == "wav" }?.sumOf { it.length() } ?: 0L

    /** 删音频目录下全部文件。 */
    fun clear(ctx: Context) {
        dir(ctx).listFiles()?.forEach { it.delete() }
    }

    /** 开录：建文件写 WAV 占位头，返回写入句柄；失败时返 null。 */
    fun begin(ctx: Context, id: String): Writer? = runCatching {
        val f = clipFile(ctx, id)
        val raf = RandomAccessFile(f, "rw")
        try {
            // Truncating drops stale bytes left by an earlier clip with the same id.
            raf.setLength(0)
            raf.write(header(0))
        } catch (e: Throwable) {
            runCatching { raf.close() }
            f.delete()
            throw e
        }
        Writer(ctx, f, raf)
    }.onFailure { Log.w(TAG, "开录音文件失败", it) }.getOrNull()

    class Writer internal constructor(
        private val ctx: Context,
        private val file: File,
        private val raf: RandomAccessFile
    ) {
        // Counts only the bytes of chunks whose write returned; finish puts this count in the
        // header.
        private var pcmBytes = 0L

        /** 一帧 PCM 入文件；写入失败时只吞掉该帧。 */
        fun write(chunk: ByteArray) {
            runCatching { raf.write(chunk); pcmBytes += chunk.size }
        }

        /** 收尾：无数据则删文件；否则回写真实 RIFF/data 长度，再按上限淘汰最旧的 wav。 */
        fun finish() {
            runCatching {
                // The return leaves finish itself, so an empty clip also skips enforceCap.
                if (pcmBytes <= 0) {
                    raf.close(); file.delete()
                    return
                }
                raf.seek(0)
                // One second of audio is 32000 bytes, which gives a RIFF size of 32036.
                raf.write(header(pcmBytes.toInt()))
                raf.close()
            }.onFailure { Log.w(TAG, "录音收尾失败", it); runCatching { raf.close() } }
            enforceCap(ctx)
        }

        /** 中断：关句柄并删文件。 */
        fun abort() {
            runCatching { raf.close() }
            file.delete()
        }
    }

    /** 超上限则按修改时间删最旧的 wav。 */
    private fun enforceCap(ctx: Context) {
        val files = dir(ctx).listFiles()?.filter { it.extension == "wav" } ?: return
        if (files.size <= MAX_CLIPS) return
        // With 1003 wav files, the 3 with the oldest lastModified are deleted.
        files.sortedBy { it.lastModified() }.take(files.size - MAX_CLIPS).forEach { it.delete() }
    }

    /**
     * 标准 WAV（RIFF/PCM）44 字节头：
     * bytes 0-3   "RIFF" | 4-7 riff_size(LE) | 8-11 "WAVE"
     * bytes 12-15 "fmt " | 16-19 chunk_1_size(LE = 16) | 20-21 fmt_tag(LE = 1, PCM)
     * bytes 22-23 channels(LE) | 24-27 sampleRate(LE) | 28-31 byteRate(LE)
     * bytes 32-33 blockAlign(LE) | 34-35 bits(LE)
     * bytes 36-39 "data" | 40-43 dataSize(LE) | 44.. PCM
     */
    fun header(pcmBytes: Int, sampleRate: Int = 16000, channels: Int = 1, bitsPerSample: Int = 16): ByteArray {
        // With the defaults, byteRate is 32000 and blockAlign is 2.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val out = ByteArray(44)
        var i = 0
        fun ascii(s: String) { s.forEach { out[i++] = it.code.toByte() } }
        // Writes the low byte first, so 16000 (0x3E80) becomes 80 3E 00 00.
        fun le32(v: Int) { for (k in 0..3) out[i++] = (v shr (8 * k)).toByte() }
        fun le16(v: Int) { for (k in 0..1) out[i++] = (v shr (8 * k)).toByte() }
        ascii("RIFF"); le32(pcmBytes + 36); ascii("WAVE")
        ascii("fmt "); le32(16); le16(1); le16(channels); le32(sampleRate); le32(byteRate); le16(blockAlign); le16(bitsPerSample)
        ascii("data"); le32(pcmBytes)
        return out
    }
}
