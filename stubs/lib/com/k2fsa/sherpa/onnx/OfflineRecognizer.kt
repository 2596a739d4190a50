// Stand-in for the sherpa-onnx offline recognizer (com.k2fsa.sherpa.onnx), which no registry here
// serves: only the classes and members the app's OfflineVoiceRecognizer calls. No speech model runs
// here. Like the real engine it refuses to start when the model or token files are missing or
// empty; given files, its "transcript" is computed from the samples received (length, voiced
// stretches and their level), and silence gives no text.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.util.Locale
import kotlin.math.log10
import kotlin.math.sqrt

data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

data class OfflineSenseVoiceModelConfig(
    var model: String = "",
    var language: String = "",
    var useInverseTextNormalization: Boolean = true,
)

data class OfflineModelConfig(
    var senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var provider: String = "cpu",
    var modelType: String = "",
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
    var decodingMethod: String = "greedy_search",
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal val samples = ArrayList<Float>()
    internal var sampleRate = 16000

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.sampleRate = sampleRate
        samples.forEach { this.samples.add(it) }
    }

    fun release() = samples.clear()
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    init {
        for (path in listOf(config.modelConfig.senseVoice.model, config.modelConfig.tokens)) {
            require(File(path).let { it.isFile && it.length() > 0 }) { "model file not found or empty: $path" }
        }
    }

    fun createStream(): OfflineStream = OfflineStream()

    private val results = HashMap<OfflineStream, String>()

    fun decode(stream: OfflineStream) {
        val frame = (stream.sampleRate / 50).coerceAtLeast(1)
        var voiced = 0
        var segments = 0
        var quiet = QUIET_GAP
        var level = 0.0
        for (f in 0 until stream.samples.size / frame) {
            var sum = 0.0
            for (i in f * frame until (f + 1) * frame) sum += stream.samples[i].toDouble() * stream.samples[i]
            val rms = sqrt(sum / frame)
            if (rms < NOISE_FLOOR) { quiet++; continue }
            if (quiet >= QUIET_GAP) segments++
            quiet = 0
            voiced++
            level += 20 * log10(rms)
        }
        results[stream] = if (voiced == 0) "" else String.format(Locale.ROOT, "语音%.1f秒，%d段，音量%d分贝",
            stream.samples.size.toDouble() / stream.sampleRate, segments, Math.round(level / voiced))
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(results.remove(stream).orEmpty())

    fun release() = results.clear()

    private companion object {
        const val NOISE_FLOOR = 500.0 / 32768
        const val QUIET_GAP = 10
    }
}
