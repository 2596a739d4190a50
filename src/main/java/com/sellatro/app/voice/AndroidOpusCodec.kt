/*
 * Adapts a platform MediaCodec Opus encoder, mono at OpusStreamEncoder.SAMPLE_RATE and 24 kbps, to
 * the OpusCodec interface. offer() pushes one PCM chunk into a free input slot without waiting,
 * and poll() drains one encoded packet. Callers alternate them until an output carries the
 * end-of-stream flag.
 */
package com.sellatro.app.voice

import android.media.MediaCodec
import android.media.MediaFormat

internal class AndroidOpusCodec : OpusCodec {
    private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)

    init {
        // If configure or start throws, the codec is released before rethrowing so the native
        // instance is not leaked.
        try {
            codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, OpusStreamEncoder.SAMPLE_RATE, 1).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, 24_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2560)
            }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
        } catch (error: Exception) {
            runCatching { codec.release() }
            throw error
        }
    }

    override fun offer(pcm: ByteArray, presentationUs: Long, eos: Boolean): Boolean {
        val slot = codec.dequeueInputBuffer(0)
        // No input slot is free yet; false tells the caller to offer the same chunk again later.
        if (slot < 0) return false
        val buffer = codec.getInputBuffer(slot) ?: throw IllegalStateException("OPUS_INPUT_BUFFER_MISSING")
        buffer.clear()
        buffer.put(pcm)
        codec.queueInputBuffer(slot, 0, pcm.size, presentationUs, if (eos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
        return true
    }

    override fun poll(timeoutUs: Long): OpusOutput? {
        val info = MediaCodec.BufferInfo()
        val slot = codec.dequeueOutputBuffer(info, timeoutUs)
        if (slot < 0) return null
        return try {
            // Codec-config and empty buffers yield null data but still pass on the end-of-stream
            // flag.
            val head = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
            OpusOutput(
                if (head || info.size == 0) null else codec.getOutputBuffer(slot)?.apply {
                    position(info.offset)
                    limit(info.offset + info.size)
                }?.let { ByteArray(info.size).also(it::get) } ?: throw IllegalStateException("OPUS_OUTPUT_BUFFER_MISSING"),
                (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0,
            )
        } finally {
            codec.releaseOutputBuffer(slot, false)
        }
    }

    override fun close() {
        try { codec.stop() } finally { codec.release() }
    }
}
