package ru.miriza.app.core

// Куда уходит каждая распознанная фраза.
interface SegmentSink {
    // Одна завершённая фраза.
    fun onPhrase(
        consultationId: String,
        recordingId: String,
        recordingStartedAt: Long,
        segment: Segment,
    )

    // Запись целиком завершена (stop).
    fun onRecordingFinished(
        consultationId: String,
        recordingId: String,
        durationSec: Double,
    )
}
