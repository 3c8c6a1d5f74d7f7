/*
 * Models an analysis response for kotlinx.serialization.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode to those defaults, such as a
 * retryAfterSeconds of 5.
 */
@Serializable
data class AnalysisDto(
    val requestId: String = "",
    val status: String = "",
    val model: String = "",
    val promptVersion: String = "",
    val responseFormat: String = "",
    val content: String = "",
    val usage: UsageDto = UsageDto(),
    val retryAfterSeconds: Int = 5,
)
