/*
 * Writes a session's PCM to a file capped at maxBytes and hands the file back only if every write
 * succeeded. Once an append overflows the cap or fails, the buffer stays incomplete and ignores
 * later appends. seal() closes the writer and returns the file only when it is complete, non-empty
 * and its length matches the count written.
 */
package com.sellatro.app.voice

import java.io.File

class PcmRecoveryBuffer(
    private val file: File,
    private val maxBytes: Long = 8L * 1024 * 1024
) {
    private var writer = file.outputStream()
    private var complete = true
    private var sealed = false

    var bytes: Long = 0L
        private set

    @Synchronized
    fun append(pcm: ByteArray): Boolean {
        if (sealed || !complete) return false
        if (bytes + pcm.size > maxBytes) {
            complete = false
            return false
        }
        return try {
            writer.write(pcm)
            bytes += pcm.size
            true
        } catch (e: Exception) {
            complete = false
            false
        }
    }

    @Synchronized
    fun seal(): File? {
        if (!sealed) {
            sealed = true
            try {
                writer.close()
            } catch (e: Exception) {
                complete = false
            }
        }
        return file.takeIf { complete && bytes > 0 && it.length() == bytes }
    }

    @Synchronized
    fun delete() {
        runCatching { writer.close() }
        sealed = true
        file.delete()
    }
}
