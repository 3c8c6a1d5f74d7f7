/*
 * Holds one serializable timed text line, and its role falls back to "unknown" when missing from
 * the input.
 */
package ru.miriza.app.core

import kotlinx.serialization.Serializable

@Serializable
data class AiLine(
    val id: Int,
    val start: Double,
    val end: Double,
    val text: String,
    val sent: String,
    val role: String = "unknown",
)
