package ru.miriza.app.android

/**
 * Constants of the speech pipeline: audio format, capture, VAD, decoder settings and the
 * model download.
 */
object SpeechConfig {
    // --- Audio: fixed by the model (16 kHz, 64-dim features) ---
    const val SAMPLE_RATE = 16000
    const val FEATURE_DIM = 64

    // --- Capture ---
    // Samples per capture read.
    const val CAPTURE_CHUNK_SAMPLES = 1600 // 100 ms
    /**
     * 90 s at 16 kHz is 1,440,000 samples.
     */
    const val RING_SECONDS = 90

    // --- VAD (Silero) ---
    // Asset file the VAD model is read from, relative to assets/.
    const val VAD_ASSET = "silero_vad.onnx"
    const val VAD_THRESHOLD = 0.4f
    const val VAD_MIN_SPEECH_SEC = 0.25f
    const val VAD_MIN_SILENCE_SEC = 0.6f
    const val VAD_MAX_SPEECH_SEC = 20f
    const val VAD_HARD_MAX_SPEECH_SEC = 30f
    /**
     * 512 samples is 32 ms at 16 kHz.
     */
    const val VAD_WINDOW = 512 // window size in samples

    // --- Segment edges ---
    const val PAD_BEFORE_SEC = 0.3f
    const val PAD_AFTER_SEC = 0.2f

    // --- Decoder ---
    const val MODEL_TYPE = "nemo_transducer"
    const val DECODING_METHOD = "greedy_search"
    const val NUM_THREADS = 2

    // --- Download ---
    const val DOWNLOAD_STALL_MS = 20_000
    const val DOWNLOAD_ATTEMPTS = 15

    // --- Runtime provenance ---
    const val SHERPA_ONNX_VERSION = "1.13.8"

    // --- Model archive ---
    const val MODEL_RELEASE_NAME = "sherpa-onnx-nemo-transducer-punct-giga-am-v3-russian-2025-12-16"
    const val MODEL_LOCAL_DIR = "giga_am_v3"
    /**
     * About 162 MiB.
     */
    const val MODEL_ARCHIVE_SIZE = 170197019L
    const val MODEL_ARCHIVE_SHA256 = "f9620a0099019c6afcee26525ef9ed3297fa50dd5691c1902af0c948fc1a470b"
    // Mirror first, upstream second.
    val MODEL_ARCHIVE_URLS = listOf(
        "https://mirror.example/models/$MODEL_RELEASE_NAME.tar.bz2",
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/$MODEL_RELEASE_NAME.tar.bz2",
    )

    // --- Per-file model inputs ---
    const val FILE_ENCODER = "encoder.int8.onnx"
    const val FILE_DECODER = "decoder.onnx"
    const val FILE_JOINER = "joiner.onnx"
    const val FILE_TOKENS = "tokens.txt"

    // SHA-256 of each extracted model file.
    val MODEL_FILES: Map<String, String> = linkedMapOf(
        FILE_ENCODER to "369f35a71bf288d3b8e0391fabd8dba5f2314088d440bca474056b7b4b6e66bf",
        FILE_DECODER to "38fc7475443ea2a26f63211ca350f73ac50fff824ab7a3876ee2bd610c53bbc4",
        FILE_JOINER to "602ff7017a93311aad34df1437c8d7f49911353c13d6eae7a6ee7b041339465c",
        FILE_TOKENS to "39abae20e692998290c574e606f11a9edef2902a1995463fcff63d1490cf22b7",
    )

    // Size in bytes of each extracted model file.
    val MODEL_FILE_SIZES: Map<String, Long> = mapOf(
        FILE_ENCODER to 224_570_820L,
        FILE_DECODER to 4_600_132L,
        FILE_JOINER to 2_712_896L,
        FILE_TOKENS to 13_354L,
    )
}
