/*
 * Serializable pairing of a numeric id with a role name, carried in PipelineBody's optional roles
 * list.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PipelineRoleDto(
    val id: Int,
    val role: String,
)
