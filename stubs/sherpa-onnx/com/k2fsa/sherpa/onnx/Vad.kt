/*
 * Stand-in for the voice-activity detector of the sherpa-onnx Android library
 * (com.k2fsa.sherpa.onnx), keeping only what VadSegmenter uses. Instead of the Silero network it
 * detects speech by energy: a window whose level, mapped from −60…−20 dBFS onto 0…1, exceeds the
 * threshold counts as speech. Speech lasting at least the minimum speech duration becomes a
 * segment, which ends after the minimum silence duration or is cut at the maximum speech duration.
 * It reads no model file.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import kotlin.math.log10
import kotlin.math.sqrt

class SileroVadModelConfig(
    val model: String,
    val threshold: Float,
    val minSilenceDuration: Float,
    val minSpeechDuration: Float,
    val windowSize: Int,
    val maxSpeechDuration: Float,
)

class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig,
    val sampleRate: Int,
    val numThreads: Int,
    val provider: String,
    val debug: Boolean,
)

/** [start] is the first speech sample, counted from the detector's creation. */
class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(assetManager: AssetManager?, config: VadModelConfig) {
    private val c = config.sileroVadModelConfig
    private val minSpeech = (c.minSpeechDuration * config.sampleRate).toLong()
    private val minSilence = (c.minSilenceDuration * config.sampleRate).toLong()
    private val maxSpeech = (c.maxSpeechDuration * config.sampleRate).toLong()

    private var fed = 0L            // samples accepted since creation
    private var start = -1L         // first sample of the current speech run, -1 outside one
    private var lastVoice = 0L      // end of the last window above the threshold
    private var detected = false    // the run has lasted minSpeech
    private var buf = FloatArray(0) // audio from start on
    private var bufLen = 0
    private val segments = ArrayDeque<SpeechSegment>()

    fun acceptWaveform(samples: FloatArray) {
        val end = fed + samples.size
        if (probability(samples) > c.threshold) {
            if (start < 0) { start = fed; bufLen = 0 }
            lastVoice = end
        }
        fed = end
        if (start < 0) return
        append(samples)
        if (lastVoice - start >= minSpeech) detected = true
        when {
            end - lastVoice >= minSilence -> if (detected) emit(lastVoice) else reset()
            detected && end - start >= maxSpeech -> emit(end)
        }
    }

    fun isSpeechDetected(): Boolean = detected

    /** Ends the current speech run: detected speech becomes a segment. */
    fun flush() {
        if (detected) emit(lastVoice) else reset()
    }

    fun empty(): Boolean = segments.isEmpty()

    fun front(): SpeechSegment = segments.first()

    fun pop() {
        segments.removeFirst()
    }

    fun release() {
        segments.clear()
        reset()
    }

    private fun probability(x: FloatArray): Float {
        var sum = 0.0
        for (v in x) sum += v * v
        val rms = sqrt(sum / maxOf(1, x.size))
        val db = if (rms > 1e-9) 20 * log10(rms) else -120.0
        return ((db + 60.0) / 40.0).coerceIn(0.0, 1.0).toFloat()
    }

    private fun append(x: FloatArray) {
        if (bufLen + x.size > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, bufLen + x.size))
        System.arraycopy(x, 0, buf, bufLen, x.size)
        bufLen += x.size
    }

    private fun emit(to: Long) {
        segments.addLast(SpeechSegment(start.toInt(), buf.copyOf((to - start).toInt())))
        reset()
    }

    private fun reset() {
        start = -1L
        detected = false
        bufLen = 0
    }
}
