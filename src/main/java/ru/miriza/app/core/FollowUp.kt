/*
 * Serializable follow-up record tied to a request id, starting as pending with no error message
 * and protocol version zero.
 */
package ru.miriza.app.core

import kotlinx.serialization.Serializable

@Serializable
data class FollowUp(
    val requestId: String,
    val kind: String,
    val createdAt: Long,
    val protocolVersion: Int = 0,
    val status: String = "pending",
    val errorMessage: String = "",
)
