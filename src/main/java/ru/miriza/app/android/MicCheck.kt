/*
 * Tests the microphone by recording for 1.2 s and measuring the loudest sample. run checks the
 * permission, refuses while the app's recorder is active or another check is running, and then
 * does the recording on a "mic-check" thread. listen opens a VOICE_RECOGNITION source at 16 kHz
 * mono 16-bit and tracks the maximum absolute sample, normalized to 0..1. The running flag is
 * shared across threads. done is called on the caller's thread for early outcomes and on the
 * worker thread otherwise.
 */
package ru.miriza.app.android

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlin.math.abs
import kotlin.math.max

/** Проверка микрофона: короткая запись и замер пикового уровня сигнала.
 * Итог: "ok", "silent", "denied", "undetermined" или "unknown". */
object MicCheck {
    /**
     * Threshold in normalized units: 0.002 × 32768 ≈ 65.5. A raw peak of 65 gives "silent", and 66
     * gives "ok".
     */
    private const val SILENT_PEAK = 0.002f
    private const val LISTEN_MS = 1200L

    /**
     * Volatile, so isRunning on other threads sees updates from the worker.
     */
    @Volatile
    private var running = false

    fun isRunning(): Boolean = running

    /** Запускает проверку в фоновом потоке и сообщает итог и уровень (0..1) в [done]. */
    @SuppressLint("MissingPermission")
    fun run(context: Context, done: (outcome: String, level: Float) -> Unit) {
        val app = context.applicationContext
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The outcome depends on whether MicPermission.markAsked was ever called.
            done(if (MicPermission.wasAsked(app)) "denied" else "undetermined", 0f)
            return
        }
        // Микрофон занят своей записью или проверка уже идёт.
        if (AndroidRecorder.state.value.active || running) {
            done("unknown", 0f)
            return
        }
        // Set before the thread starts, so a second call returns "unknown" instead of opening
        // another recorder.
        running = true
        kotlin.concurrent.thread(name = "mic-check") {
            // A SecurityException means access was lost between the check and recording. Any other
            // failure yields "unknown".
            val (out, peak) = try {
                val p = listen()
                if (p == null) "unknown" to 0f
                else (if (p > SILENT_PEAK) "ok" else "silent") to p.coerceIn(0f, 1f)
            } catch (_: SecurityException) {
                "denied" to 0f
            } catch (_: Throwable) {
                "unknown" to 0f
            }
            // Reset before done, so the callback may start a new check.
            running = false
            done(out, peak)
        }
    }

    /** Пиковый уровень за [LISTEN_MS] или null, если запись не удалась. */
    @SuppressLint("MissingPermission")
    private fun listen(): Float? {
        val rate = SpeechConfig.SAMPLE_RATE
        val cfg = AudioFormat.CHANNEL_IN_MONO
        val fmt = AudioFormat.ENCODING_PCM_16BIT
        val min = AudioRecord.getMinBufferSize(rate, cfg, fmt)
        // A non-positive value is an error code for an unsupported configuration.
        if (min <= 0) return null
        // The buffer is at least 6400 bytes, which is 3200 samples, or 200 ms at 16 kHz.
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            rate,
            cfg,
            fmt,
            maxOf(min, 6400),
        )
        try {
            if (rec.state != AudioRecord.STATE_INITIALIZED) return null
            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) return null
            // 1600 samples is 100 ms per read, so about 12 reads fit in LISTEN_MS.
            val buf = ShortArray(SpeechConfig.CAPTURE_CHUNK_SAMPLES)
            var peak = 0
            val deadline = SystemClock.elapsedRealtime() + LISTEN_MS
            while (SystemClock.elapsedRealtime() < deadline) {
                val n = rec.read(buf, 0, buf.size)
                // A negative count is an error code, so the check reports "unknown".
                if (n < 0) return null
                // Converting to Int before abs keeps −32768 as 32768 rather than overflowing a
                // Short.
                for (i in 0 until n) peak = max(peak, abs(buf[i].toInt()))
            }
            // A full-scale −32768 sample gives exactly 1.0.
            return peak / 32768f
        } finally {
            // stop is wrapped because an early return can reach it without recording having
            // started; release always runs.
            runCatching { rec.stop() }
            rec.release()
        }
    }
}
