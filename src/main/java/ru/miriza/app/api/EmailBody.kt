/*
 * Serializes a request body carrying a single required email field.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

@Serializable
data class EmailBody(
    val email: String,
)
