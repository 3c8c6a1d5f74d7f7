/*
 * Serializable request body carrying a text, its source label and request id.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

/**
 * If deviceId is missing from the input, decoding falls back to its default.
 */
@Serializable
data class AnalysisBody(
    val requestId: String,
    val text: String,
    val sourceLabel: String,
    val deviceId: String = "",
)
