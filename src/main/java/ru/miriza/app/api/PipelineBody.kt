package ru.miriza.app.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Тело запроса pipeline.
 */
@Serializable
data class PipelineBody(
    val requestId: String,
    val kind: String,
    val consultationKey: String,
    val segments: List<PipelineSegmentDto>,
    val roles: List<PipelineRoleDto>? = null,
    val protocol: JsonObject? = null,
    val templates: List<PipelineTemplateDto>? = null,
    val deviceId: String = "",
)
