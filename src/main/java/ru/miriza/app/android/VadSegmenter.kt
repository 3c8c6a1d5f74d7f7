/*
 * Splits a live stream of float samples into speech segments using the Silero VAD from
 * sherpa-onnx. accept writes each chunk into a ring buffer and regroups it into fixed-size windows
 * for the VAD. After each window, a hard length check may force a cut, and drain turns every
 * finished speech run into a padded Segment read back from the ring. Segments go synchronously to
 * onSegment on the caller's thread. Call flush at end of input to emit what remains, and release
 * only after that.
 */
package ru.miriza.app.android

import android.content.Context
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import kotlin.math.max
import kotlin.math.min

class VadSegmenter(
    context: Context,
    private val reportSpeech: Boolean = false,
    private val onSegment: (Segment) -> Unit,
) {
    private val vad = Vad(
        context.assets,
        VadModelConfig(
            sileroVadModelConfig = SileroVadModelConfig(
                model = SpeechConfig.VAD_ASSET,
                threshold = SpeechConfig.VAD_THRESHOLD,
                // 600 мс тишины подряд считаем концом фразы
                minSilenceDuration = SpeechConfig.VAD_MIN_SILENCE_SEC,
                minSpeechDuration = SpeechConfig.VAD_MIN_SPEECH_SEC,
                windowSize = SpeechConfig.VAD_WINDOW,
                maxSpeechDuration = SpeechConfig.VAD_MAX_SPEECH_SEC,
            ),
            sampleRate = SpeechConfig.SAMPLE_RATE,
            numThreads = 1,
            provider = "cpu",
            debug = false,
        ),
    )

    /**
     * Keeps raw audio so drain can add padding around the VAD's speech bounds; when read returns
     * null, drain falls back to the VAD's own samples.
     */
    private val ring = AudioRing(1440000)
    private val window = FloatArray(SpeechConfig.VAD_WINDOW)
    private var windowLen = 0
    /**
     * Counts samples fed to the VAD and serves as the clock for the hard limit; flush's
     * zero-padded tail does not advance it.
     */
    private var fedSamples = 0L
    /**
     * -1 means no speech run is currently being timed.
     */
    private var speechSince = -1L
    private val padBefore = 4800L
    private val padAfter = 3200L
    // Страховка сверх silero-настройки: непрерывная речь дольше этого порога режется принудительно.
    private val hardMaxSamples = 480000L
    var forcedCuts = 0
        private set
    var vadNanos = 0L
        private set

    fun accept(samples: FloatArray, n: Int = samples.size) {
        ring.write(samples, n)
        var i = 0
        while (i < n) {
            // Fills the window only up to its end, so a chunk longer than the free space is
            // consumed over several loop passes.
            val take = minOf(n - i, window.size - windowLen)
            System.arraycopy(samples, i, window, windowLen, take)
            windowLen += take
            i += take
            if (windowLen == window.size) {
                val t = System.nanoTime()
                // The window array is reused for the next chunk, so the VAD gets a copy.
                vad.acceptWaveform(window.copyOf())
                fedSamples += window.size
                enforceHardLimit()
                // This timing also includes enforceHardLimit.
                vadNanos += System.nanoTime() - t
                windowLen = 0
                // Draining after every window lets segments leave as soon as the VAD finalises
                // them, including one just cut by the hard limit.
                drain()
            }
        }
    }

    /** Принудительно режет речь, идущую дольше hardMaxSamples, через vad.flush(). */
    private fun enforceHardLimit() {
        val speaking = vad.isSpeechDetected()
        if (reportSpeech) VoiceLevel.vadSpeech = speaking
        if (!speaking) {
            speechSince = -1L
            return
        }
        if (speechSince < 0) speechSince = fedSamples
        // This is checked only at window boundaries, so the cut lands on the first window where at
        // least hardMaxSamples have been fed since speech was first seen.
        if (fedSamples - speechSince >= hardMaxSamples) {
            vad.flush()
            forcedCuts++
            speechSince = -1L
        }
    }

    fun flush() {
        if (windowLen > 0) {
            // The VAD is fed whole windows only, so the leftover samples are zero-padded to full
            // window size.
            val tail = FloatArray(window.size)
            System.arraycopy(window, 0, tail, 0, windowLen)
            vad.acceptWaveform(tail)
            windowLen = 0
        }
        vad.flush()
        drain()
    }

    fun release() = vad.release()

    val totalSamples: Long get() = ring.total

    private fun drain() {
        while (!vad.empty()) {
            val v = vad.front()
            vad.pop()
            val spStart = v.start.toLong()
            val spEnd = spStart + v.samples.size
            // Example: a run starting at 10000 with 8000 samples gives speech 10000..18000 and
            // padded 5200..21200.
            val start = max(0L, spStart - padBefore)
            // If ring.total is only 20000, the end clamps there, because the trailing padding has
            // not arrived yet.
            val end = min(ring.total, spEnd + padAfter)
            val pcm = ring.read(start, end)
            if (pcm != null) {
                onSegment(Segment(start, end, spStart, spEnd, pcm))
            } else {
                // Кольцо не отдало участок с паддингом — сегмент всё равно не теряем, берём сэмплы VAD.
                onSegment(Segment(spStart, spEnd, spStart, spEnd, v.samples))
            }
        }
    }
}
