package ru.miriza.app.core

import kotlinx.serialization.Serializable

// Расшифровка одной «сессии записи» (между стартом и остановкой мика).
@Serializable
data class Recording(
    val id: String,
    val startedAt: Long,
    val durationSec: Double = 0.0,
    val segments: List<Segment> = emptyList(),
    val finished: Boolean = false,
)
