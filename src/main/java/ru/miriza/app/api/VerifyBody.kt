/*
 * Serializable payload pairing an email and code with details of the calling device.
 */
package ru.miriza.app.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyBody(
    val email: String,
    val code: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
    val deviceId: String = "",
)
