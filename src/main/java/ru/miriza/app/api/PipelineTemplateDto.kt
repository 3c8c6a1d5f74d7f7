/*
 * Serializable record pairing a string identifier with a title.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PipelineTemplateDto(
    val id: String,
    val title: String
)
