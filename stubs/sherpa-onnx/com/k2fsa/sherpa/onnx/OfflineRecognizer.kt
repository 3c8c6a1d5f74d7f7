/*
 * Stand-in for the offline recogniser of the sherpa-onnx Android library (com.k2fsa.sherpa.onnx),
 * whose native code and 200 MB model can't be had here. It keeps only what SttEngine uses. It runs
 * no model: it checks that the model files exist and answers each utterance with a short text
 * computed from the audio (how long and how loud the speech in it is), empty for silence.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import java.util.Locale
import kotlin.math.log10
import kotlin.math.sqrt

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OfflineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

class OfflineModelConfig(
    val transducer: OfflineTransducerModelConfig,
    val tokens: String,
    val modelType: String,
    val numThreads: Int,
    val debug: Boolean,
    val provider: String,
)

class OfflineRecognizerConfig(
    val featConfig: FeatureConfig,
    val modelConfig: OfflineModelConfig,
    val decodingMethod: String,
)

class OfflineRecognizerResult(val text: String)

/** Audio of one utterance; [OfflineRecognizer.decode] fills in its text. */
class OfflineStream internal constructor() {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

/** With a null [assetManager] the model paths are files on disk; each must exist. */
class OfflineRecognizer(assetManager: AssetManager?, config: OfflineRecognizerConfig) {
    init {
        val m = config.modelConfig
        for (path in listOf(m.transducer.encoder, m.transducer.decoder, m.transducer.joiner, m.tokens)) {
            require(assetManager != null || File(path).isFile) { "Model file not found: $path" }
        }
    }

    fun createStream(): OfflineStream = OfflineStream()

    /**
     * Counts the 100 ms frames louder than −40 dBFS and the loudest frame's level: "речь 1.3 с,
     * −12 дБ"; no such frame gives "".
     */
    fun decode(stream: OfflineStream) {
        val frame = stream.sampleRate / 10
        var voiced = 0
        var peakDb = -120.0
        var off = 0
        while (off < stream.samples.size) {
            val end = minOf(stream.samples.size, off + frame)
            var sum = 0.0
            for (i in off until end) sum += stream.samples[i] * stream.samples[i]
            val rms = sqrt(sum / (end - off))
            val db = if (rms > 1e-9) 20 * log10(rms) else -120.0
            if (db > -40.0) voiced++
            if (db > peakDb) peakDb = db
            off = end
        }
        stream.text = if (voiced == 0) "" else
            String.format(Locale.ROOT, "речь %.1f с, %d дБ", voiced / 10.0, Math.round(peakDb))
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    fun release() {}
}
