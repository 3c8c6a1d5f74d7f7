/*
 * Serializable record of a plan's code, name and model strings; each defaults to empty, so keys
 * absent from the input still decode.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PlanDto(
    val code: String = "",
    val name: String = "",
    val model: String = ""
)
