package ru.miriza.app.core

/**
 * Live picture of the recorded consultation.
 */
data class RecorderState(
    val active: Boolean = false,
    val consultationId: String? = null,
    val elapsedSec: Double = 0.0,
    val phase: String = "",
    /** Whether speech is currently detected. */
    val speaking: Boolean = false,
    /** Number of phrases captured so far. */
    val phrases: Int = 0,
    val error: String? = null,
)
