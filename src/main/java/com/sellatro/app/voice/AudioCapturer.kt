/*
 * Captures microphone audio on a background thread and hands each chunk, with its loudness level,
 * to callbacks. start() tries each audio source in order until a device reports it is recording,
 * then stores a Session holding that device, a stop flag, a tail queue and a latch. `lock` guards
 * creating and clearing the session, and each session's deviceLock keeps the capture thread's
 * reads apart from requestStop. requestStop reads up to 8 more chunks into the tail and stops the
 * device. The thread then delivers the tail, reports any tail error, closes the device, clears the
 * session and releases the latch.
 */
package com.sellatro.app.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.sellatro.app.store.Experiments
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * 麦克风采集：16kHz / 单声道 / 16bit PCM，约 50ms 一帧（1600 字节）。
 */
class AudioCapturer(
    private val permission: () -> Boolean,
    private val sources: () -> IntArray,
    private val deviceFactory: (Int) -> CaptureDevice,
) {

    /**
     * The permission check uses RECORD_AUDIO, and the source list depends on the micDenoise
     * experiment flag.
     */
    constructor(ctx: Context) : this(
        permission = {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        },
        sources = {
            if (Experiments.micDenoise(ctx)) {
                // With the flag on, VOICE_COMMUNICATION is tried first, then VOICE_RECOGNITION,
                // then MIC.
                intArrayOf(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.MIC
                )
            } else {
                intArrayOf(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    MediaRecorder.AudioSource.MIC
                )
            }
        },
        deviceFactory = { source -> AndroidCaptureDevice(ctx.applicationContext, source) }
    )

    companion object {
        const val SAMPLE_RATE = 16000
        // 1600 bytes are 800 two-byte samples, and 800 / 16000 Hz is 50 ms.
        private const val CHUNK_BYTES = 1600 // 50ms @ 16k/mono/16bit

        private const val TAG = "AudioCapturer"
    }

    private val lock = Any()

    /**
     * Volatile because requestStop and isRunning read it without holding `lock`.
     */
    @Volatile
    private var session: Session? = null

    /**
     * A new Session is made for each successful start, so stop state never carries over from one
     * recording to the next.
     */
    private class Session(val device: CaptureDevice) {
        @Volatile
        var stopRequested = false
        /**
         * Set only by requestStop, under deviceLock, and thrown by the capture thread once the
         * tail has been delivered.
         */
        var tailError: String? = null
        val completed = CountDownLatch(1)
        val deviceLock = Any()
        /**
         * Chunks read by requestStop, which the capture thread empties after its main loop ends.
         */
        val tail = ArrayDeque<ByteArray>()
    }

    fun hasPermission(): Boolean = permission()

    /**
     * 启动采集。onChunk 在采集线程回调，onReady 在首帧可用后回调。返回 true 表示正在录音。
     */
    fun start(
        onChunk: (ByteArray) -> Unit,
        onLevel: (Float) -> Unit,
        onReady: () -> Unit,
        onError: (String) -> Unit
    ): Boolean = synchronized(lock) {
        // Only one session can exist at a time. A second start returns false without calling
        // onError.
        if (session != null) return false
        if (!permission()) {
            onError("NO_PERMISSION")
            return false
        }

        var device: CaptureDevice? = null
        // The sources are read again on every start, so a changed experiment flag applies to the
        // next recording.
        for (source in sources()) {
            var candidate: CaptureDevice? = null
            try {
                candidate = deviceFactory(source)
                candidate.start()
                // A device that starts without throwing but is not recording counts as failed: it
                // is closed and the next source is tried.
                if (!candidate.recording()) {
                    throw IllegalStateException("NOT_RECORDING")
                }
                device = candidate
                break
            } catch (e: Exception) {
                Log.w(TAG, "音源 $source 开录失败: ${e.message}")
                runCatching { candidate?.close() }
            }
        }
        // Every source failed, or the list was empty.
        val capture = device ?: run {
            onError("INIT_FAIL")
            return false
        }

        val activeSession = Session(capture)
        // The session is stored before the thread starts, so a requestStop made right after start
        // finds it.
        session = activeSession

        thread(name = "voiceflow-mic") {
            runCapture(
                current = activeSession,
                onReady = onReady,
                onChunk = onChunk,
                onLevel = onLevel,
                onError = onError,
                device = capture,
            )
        }
        true
    }

    private fun runCapture(
        current: Session,
        onReady: () -> Unit,
        onChunk: (ByteArray) -> Unit,
        onLevel: (Float) -> Unit,
        onError: (String) -> Unit,
        device: CaptureDevice,
    ) {
        try {
            val buf = ByteArray(CHUNK_BYTES)
            var sentReady = false
            var lastReadAt = System.nanoTime()
            try {
                while (!current.stopRequested) {
                    val n = synchronized(current.deviceLock) {
                        // The flag is checked again inside the lock, because requestStop may have
                        // stopped the device while this thread waited. In that case the read is
                        // skipped and 0 is returned.
                        if (current.stopRequested) 0 else device.read(buf)
                    }
                    if (n < 0) {
                        throw CaptureDeviceFailure(if (n == AudioRecord.ERROR_DEAD_OBJECT)
                            "MIC_DEAD_OBJECT" else "MIC_READ_FAILED")
                    }
                    if (n > 0) {
                        if (!sentReady) { sentReady = true; onReady() }
                        // The chunk is a copy because buf is reused on the next read.
                        val chunk = buf.copyOf(n)
                        onChunk(chunk)
                        onLevel(levelOf(chunk, n))
                        lastReadAt = System.nanoTime()
                    } else if (!current.stopRequested) {
                        // Failing that, an empty read counts against a 2 s limit measured from the
                        // last data, or from thread start if no data has come yet.
                        if (System.nanoTime() - lastReadAt > 2_000_000_000L) {
                            throw CaptureDeviceFailure("MIC_READ_TIMEOUT")
                        }
                        Thread.sleep(5)
                    }
                }

                // Tail chunks go through the same callbacks, including onReady if no data came
                // earlier.
                while (true) {
                    val chunk = synchronized(current.deviceLock) {
                        current.tail.pollFirst()
                    } ?: break
                    if (!sentReady) { sentReady = true; onReady() }
                    onChunk(chunk)
                    onLevel(levelOf(chunk, chunk.size))
                }
                current.tailError?.let { throw CaptureDeviceFailure(it) }
            } catch (e: Exception) {
                // Any exception, including one thrown by a callback, ends in one onError call.
                // Anything other than a CaptureDeviceFailure becomes MIC_READ_FAILED.
                onError((e as? CaptureDeviceFailure)?.code ?: "MIC_READ_FAILED")
            }
        } finally {
            // The device is stopped again even if requestStop already stopped it, and errors from
            // stop and close are ignored.
            synchronized(current.deviceLock) {
                runCatching { device.stop() }
                runCatching { device.close() }
            }
            synchronized(lock) {
                if (session === current) session = null
            }
            // The latch is released last, so a waiter that gets true knows the device is closed
            // and the session cleared.
            current.completed.countDown()
        }
    }

    /**
     * Requests capture shutdown, collects the audio still buffered in the device,
     * then returns a waiter that blocks up to 2.5s for the capture thread to finish.
     */
    fun requestStop(): () -> Boolean {
        // With no session, the waiter returns true at once.
        val current = session ?: return { true }
        synchronized(current.deviceLock) {
            // Only the first call reads the tail. Later calls just get a waiter on the same latch.
            if (!current.stopRequested) {
                current.stopRequested = true
                val tail = ByteArray(CHUNK_BYTES)
                // At most 8 × 1600 = 12800 bytes, about 400 ms, are read. The loop stops early on
                // an empty read.
                for (i in 0 until 8) {
                    val n = try {
                        current.device.read(tail)
                    } catch (e: Exception) {
                        current.tailError = (e as? CaptureDeviceFailure)?.code ?: "MIC_TAIL_READ_FAILED"
                        break
                    }
                    if (n < 0) { current.tailError = "MIC_TAIL_READ_FAILED"; break }
                    if (n == 0) break
                    current.tail.addLast(tail.copyOf(n))
                }
                runCatching { current.device.stop() }
            }
        }
        // The waiter returns false if the thread has not finished within 2500 ms.
        return { current.completed.await(2500, TimeUnit.MILLISECONDS) }
    }

    fun stop(): Boolean = requestStop()()

    /**
     * Returns false both when there is no session and once a stop has been requested, even while
     * the tail is still being delivered.
     */
    fun isRunning(): Boolean = session?.stopRequested == false

    /** 16bit PCM 小端的平均绝对幅度，归一化到 0..1，供音量回调使用 */
    private fun levelOf(buf: ByteArray, len: Int): Float {
        var sum = 0L
        var j = 0
        // j + 1 < len skips an odd trailing byte.
        while (j + 1 < len) {
            val lo = buf[j].toInt() and 0xff
            // hi stays signed, so `(hi shl 8) or lo` gives the sign-extended sample. For example,
            // bytes 0x00 and 0x80 give -32768, whose absolute value is 32768.
            val hi = buf[j + 1].toInt()
            sum += abs((hi shl 8) or lo)
            j += 2
        }
        val samples = len / 2
        if (samples == 0) return 0f
        // For example, one sample of -32768 gives 32768 / 1 / 32768 = 1.0. An empty buffer gives
        // 0.
        return (sum.toDouble() / samples / 32768.0).coerceIn(0.0, 1.0).toFloat()
    }
}
