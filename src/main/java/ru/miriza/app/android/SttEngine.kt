package ru.miriza.app.android

import android.content.Context
import android.os.Debug
import android.os.SystemClock
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineStream
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig

/**
 * GigaAM-v3 transducer decoding through sherpa-onnx with greedy search, wrapping one
 * [OfflineRecognizer] instance.
 */
class SttEngine private constructor(
    private val recognizer: OfflineRecognizer,
    val numThreads: Int,
    val loadMs: Long,
    val warmupMs: Long,
    /** Proportional set size, MiB, sampled before the load and after the warmup. */
    val pssBeforeLoadMb: Double,
    val pssAfterLoadMb: Double,
) {

    /**
     * Decode one utterance. The sherpa-onnx stream is per call and released here, so an
     * exception mid-decode leaks nothing.
     */
    fun decode(samples: FloatArray): String {
        // A new stream per call, so decodes share no state.
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, SpeechConfig.SAMPLE_RATE)
            recognizer.decode(stream)
            // Whitespace is trimmed; silence can yield an empty string.
            return recognizer.getResult(stream).text.trim()
        } finally {
            stream.release()
        }
    }

    fun release() = recognizer.release()

    companion object {
        /**
         * Blocking; the model must be installed. Loads the recognizer, decodes one second of
         * silence as a warmup, and returns both timings so neither charges the first
         * utterance its setup.
         */
        fun load(context: Context, numThreads: Int): SttEngine {
            // Throws IllegalArgumentException with this message when the model is not installed.
            require(ModelManager.isInstalled(context)) { "Модель GigaAM-v3 не установлена" }

            // Debug.getPss() reports KiB; dividing by 1024 gives MiB, e.g. 245760 gives 240.0.
            val before = Debug.getPss() / 1024.0
            val t0 = SystemClock.elapsedRealtime()
            val config = OfflineRecognizerConfig(
                // Feature extraction matching the model's input.
                featConfig = FeatureConfig(
                    sampleRate = SpeechConfig.SAMPLE_RATE,
                    featureDim = SpeechConfig.FEATURE_DIM,
                ),
                modelConfig = OfflineModelConfig(
                    transducer = OfflineTransducerModelConfig(
                        encoder = ModelManager.file(context, SpeechConfig.FILE_ENCODER).absolutePath,
                        decoder = ModelManager.file(context, SpeechConfig.FILE_DECODER).absolutePath,
                        joiner = ModelManager.file(context, SpeechConfig.FILE_JOINER).absolutePath,
                    ),
                    tokens = ModelManager.file(context, SpeechConfig.FILE_TOKENS).absolutePath,
                    modelType = SpeechConfig.MODEL_TYPE,
                    numThreads = numThreads,
                    debug = false,
                    provider = "cpu",
                ),
                decodingMethod = SpeechConfig.DECODING_METHOD,
            )
            // With no AssetManager, the config paths are read as files on disk.
            val recognizer = OfflineRecognizer(null, config)
            // Covers only config building and recognizer construction; the warmup is timed
            // separately.
            val loadMs = SystemClock.elapsedRealtime() - t0

            // One second of zeros through the whole decode path, so the first utterance
            // doesn't pay for first-inference setup.
            val tWarm = SystemClock.elapsedRealtime()
            val stream = recognizer.createStream()
            try {
                // FloatArray(SAMPLE_RATE) is 16000 zeros, one second of silence.
                stream.acceptWaveform(FloatArray(SpeechConfig.SAMPLE_RATE), SpeechConfig.SAMPLE_RATE)
                recognizer.decode(stream)
                // The result is discarded; the call only exercises the full path.
                recognizer.getResult(stream)
            } finally {
                stream.release()
            }
            val warmupMs = SystemClock.elapsedRealtime() - tWarm
            // Taken after the warmup, so it includes the memory that first inference allocates.
            val afterLoad = Debug.getPss() / 1024.0

            return SttEngine(
                recognizer = recognizer,
                numThreads = numThreads,
                loadMs = loadMs,
                warmupMs = warmupMs,
                pssBeforeLoadMb = before,
                pssAfterLoadMb = afterLoad,
            )
        }
    }
}
