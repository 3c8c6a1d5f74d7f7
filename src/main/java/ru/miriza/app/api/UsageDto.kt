/*
 * Token counts, defaulting to zero when absent from the payload.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

@Serializable
data class UsageDto(
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
)
