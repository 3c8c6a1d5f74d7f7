/*
 * Serializable record of whether a given consent version was accepted, with a Long time value.
 */
package ru.miriza.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Consent(
    val version: String,
    val accepted: Boolean,
    val at: Long,
)
