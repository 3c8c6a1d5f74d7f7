/*
 * Holds one numbered protocol schema version, serializable with kotlinx.serialization, whose
 * status string marks it draft or approved.
 */
package ru.miriza.app.core

import kotlinx.serialization.Serializable

/** Versioned schema of the user's protocol. */
@Serializable
data class ProtocolVersion(
    val version: Int,
    val status: String,            // ProtocolVersion.STATUS_DRAFT | STATUS_APPROVED
    val createdAt: Long,
    val approvedAt: Long = 0,
    val approvedBy: String = "",
    val fields: String,
    val fieldMeta: String = "{}",
) {
    /**
     * Only an exact, case-sensitive match with STATUS_APPROVED counts; any other status reads as
     * not approved.
     */
    val approved: Boolean get() = status == STATUS_APPROVED
    companion object {
        const val STATUS_DRAFT = "draft"
        const val STATUS_APPROVED = "approved"
    }
}
