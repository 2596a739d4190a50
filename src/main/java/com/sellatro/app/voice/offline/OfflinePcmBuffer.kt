/*
 * Collects 16 kHz 16-bit PCM and cuts it into segments with an energy detector. Each append
 * returns a finished segment or null, and takeTail flushes whatever remains.
 */
package com.sellatro.app.voice.offline

import java.io.ByteArrayOutputStream
import kotlin.math.sqrt

class OfflinePcmBuffer {
    private val tail = ByteArrayOutputStream()
    /**
     * Adaptive noise estimate, updated only from chunks judged as silence.
     */
    private var noiseFloor = 0.005f
    private var speechMs = 0
    private var silenceMs = 0
    private var cutCount = 0

    @Synchronized fun append(pcm: ByteArray): ByteArray? {
        tail.write(pcm)
        // There are 32 bytes per millisecond, so a 3200-byte chunk counts as 100 ms.
        val durationMs = pcm.size / 32
        val samples = OfflineAudio.samples(pcm)
        val rms = if (samples.isEmpty()) 0f else sqrt(samples.fold(0f) { sum, s -> sum + s * s } / samples.size)
        // The threshold is 2.5 times the noise floor but never below 0.008; with the starting
        // floor it is 0.0125.
        if (rms > maxOf(0.008f, noiseFloor * 2.5f)) {
            speechMs += durationMs
            silenceMs = 0
        } else {
            silenceMs += durationMs
            noiseFloor = noiseFloor * 0.95f + rms * 0.05f
        }
        // Cut after speech followed by a pause, or when the segment grows too long.
        if (speechMs >= 300 && (silenceMs >= 600 || tail.size() / 32 >= 20_000)) {
            val part = tail.toByteArray()
            tail.reset()
            speechMs = 0
            silenceMs = 0
            cutCount++
            return part
        }
        // Caps a segment at 800,000 bytes even when it has under 300 ms of speech.
        if (tail.size() >= 2 * OfflineAudio.CHUNK_SAMPLES) {
            val part = tail.toByteArray()
            tail.reset()
            cutCount++
            speechMs = 0
            silenceMs = 0
            return part
        }
        return null
    }

    @Synchronized fun takeTail(): ByteArray {
        // After at least one cut, a tail with under 300 ms of speech is discarded; before any cut,
        // the whole tail is kept.
        val pcm = if (cutCount > 0 && speechMs < 300) ByteArray(0) else tail.toByteArray()
        tail.reset(); speechMs = 0; silenceMs = 0
        return pcm
    }

    @Synchronized fun clear() {
        // Unlike takeTail, this also resets cutCount; noiseFloor is kept.
        tail.reset(); speechMs = 0; silenceMs = 0; cutCount = 0
    }
}
