/*
 * Serializable record of one numbered text segment bounded by start and end values.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PipelineSegmentDto(
    val id: Int,
    val start: Double,
    val end: Double,
    val text: String
)
