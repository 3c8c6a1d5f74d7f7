package ru.miriza.app.pipeline

/** Реплика транскрипта. Время — в секундах. */
data class TranscriptLine(
    val id: Int,
    val start: Double,
    val end: Double,
    val text: String,
    val role: String = "unknown",
)
