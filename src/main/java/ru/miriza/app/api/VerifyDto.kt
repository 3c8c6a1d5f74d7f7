/*
 * Serializable reply carrying a token; the flag and account fall back to defaults when missing.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyDto(
    val token: String,
    val isNewAccount: Boolean = false,
    val account: MeDto = MeDto(),
)
