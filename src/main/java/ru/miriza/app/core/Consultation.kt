/*
 * Serializable patient consultation, whose fields other than id, patientId and createdAt default
 * to empty or null, so input that lacks them still decodes.
 */
package ru.miriza.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Consultation(
    val id: String,
    val patientId: String,
    val createdAt: Long,
    val title: String = "",
    val recordings: List<Recording> = emptyList(),
    val text: String = "",
    val analyses: List<Analysis> = emptyList(),
    val consent: Consent? = null,
)
