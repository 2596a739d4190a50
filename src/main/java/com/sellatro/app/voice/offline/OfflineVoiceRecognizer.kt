/*
 * Process-wide singleton that runs sherpa-onnx SenseVoice recognition on a single daemon thread.
 * Every public call is queued through submit, so loading, decoding and releasing never overlap and
 * the mutable fields need no locking. The native recognizer is built lazily and rebuilt when the
 * dialect preference changes the language. A timer, reset after each use, releases it when idle.
 */
package com.sellatro.app.voice.offline

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.sellatro.app.store.DialectPref
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class OfflineVoiceRecognizer private constructor(private val ctx: Context) {
    /**
     * This one thread runs queued calls and scheduled unloads alike.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "offline-sensevoice").apply { isDaemon = true } }
    private var recognizer: OfflineRecognizer? = null
    private var loadedLanguage = ""
    private var idle: ScheduledFuture<*>? = null

    /**
     * Cancels any pending unload first, then keeps the engine for 330 seconds even when loading
     * fails.
     */
    fun preload(): CompletableFuture<Unit> = submit { idle?.cancel(false); try { load() } finally { scheduleUnload(330) } }

    fun recognize(pcm: ByteArray): CompletableFuture<String> = submit {
        // Input under 100 ms returns empty without loading the engine or touching the idle timer.
        if (pcm.size < 3200) return@submit ""
        idle?.cancel(false)
        val started = System.nanoTime()
        try {
            val engine = load()
            val text = StringBuilder()
            var offset = 0
            while (offset < pcm.size) {
                // Decodes in windows of 25 seconds; 60 s of audio becomes 25, 25 and 10 s, each on
                // a fresh stream, with the texts joined without separators.
                val end = minOf(pcm.size, offset + 2 * OfflineAudio.CHUNK_SAMPLES)
                val stream = engine.createStream()
                try {
                    stream.acceptWaveform(OfflineAudio.samples(pcm.copyOfRange(offset, end)), OfflineAudio.SAMPLE_RATE)
                    engine.decode(stream)
                    text.append(OfflineAudio.clean(engine.getResult(stream).text))
                } finally {
                    // The native stream is released even when decoding throws.
                    stream.release()
                }
                offset = end
            }
            Log.i("OfflineVoice", "decode audioMs=${pcm.size / 32} elapsedMs=${(System.nanoTime() - started) / 1_000_000} chars=${text.length} language=$loadedLanguage")
            return@submit text.toString()
        } finally {
            // Schedules release 60 seconds after every recognition, whether it succeeded or
            // failed.
            scheduleUnload(60)
        }
    }

    fun unload(): CompletableFuture<Unit> = submit { idle?.cancel(false); releaseNative() }

    private fun language(): String = if (DialectPref.get(ctx) == "cantonese") "yue" else "zh"

    private fun load(): OfflineRecognizer {
        val language = language()
        // A changed dialect frees the old engine so the one built below uses the current language.
        if (recognizer != null && loadedLanguage != language) releaseNative()
        recognizer?.let { return it }
        // Throws when files are incomplete, and submit turns that into a failed future.
        check(OfflineVoiceModel.ready(ctx)) { "离线模型不完整，请重新下载" }
        val directory = OfflineVoiceModel.directory(ctx)
        // Runtime config that disables weight prepacking; plain "cpu" if it cannot be written.
        val provider = runCatching {
            val runtimeFile = File(directory.parentFile, "ort.cfg")
            val contents = "SessionConfig.session.disable_prepacking=1\n"
            runtimeFile.writeText(contents)
            // A read-back mismatch or any I/O error falls back to plain "cpu".
            check(runtimeFile.readText() == contents)
            "cpu:${runtimeFile.absolutePath}"
        }.getOrDefault("cpu")
        return OfflineRecognizer(config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(OfflineAudio.SAMPLE_RATE, 80),
            modelConfig = OfflineModelConfig(
                senseVoice = OfflineSenseVoiceModelConfig(
                    model = File(directory, "model.int8.onnx").absolutePath, language = language, useInverseTextNormalization = true,
                ),
                tokens = File(directory, "tokens.txt").absolutePath, numThreads = 4, provider = provider, modelType = "sense_voice",
            ),
            decodingMethod = "greedy_search",
        )).also {
            recognizer = it
            loadedLanguage = language
        }
    }

    private fun releaseNative() {
        // Clearing loadedLanguage means the next load starts from no language.
        recognizer?.release(); recognizer = null; loadedLanguage = ""
    }

    private fun scheduleUnload(seconds: Long) {
        // cancel(false) does not interrupt a release already running.
        idle?.cancel(false)
        idle = worker.schedule({ releaseNative() }, seconds, TimeUnit.SECONDS)
    }

    private fun <T> submit(block: () -> T): CompletableFuture<T> {
        val future = CompletableFuture<T>()
        worker.execute {
            // A future cancelled before its turn is skipped, and exceptions complete the future
            // instead of reaching the worker thread.
            if (future.isCancelled) return@execute
            runCatching(block).onSuccess(future::complete).onFailure(future::completeExceptionally)
        }
        return future
    }

    companion object {
        @Volatile private var instance: OfflineVoiceRecognizer? = null
        /**
         * Double-checked creation stores only the application context.
         */
        fun get(ctx: Context): OfflineVoiceRecognizer = instance ?: synchronized(this) {
            instance ?: OfflineVoiceRecognizer(ctx.applicationContext).also { instance = it }
        }
    }
}
