/*
 * Holds one serializable analysis record: the text sent, the returned content, the model and token
 * counts, error details, timestamps and which kind of analysis it is.
 */
package ru.miriza.app.core

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any missing property that has a default, so only the
 * first five fields must appear in the input.
 */
@Serializable
data class Analysis(
    val id: String,
    val requestId: String,
    val createdAt: Long,
    val status: String,
    val sentText: String,
    val content: String = "",
    val model: String = "",
    val promptVersion: String = "",
    val responseFormat: String = "",
    val errorCode: String = "",
    val errorMessage: String = "",
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val finishedAt: Long = 0L,
    val editedText: String = "",
    /** [KIND_CONSULTATION] or [KIND_REPORT]. */
    val kind: String = KIND_REPORT,
    val pipeline: AiPipeline? = null,
) {
    companion object {
        /**
         * These are the values stored in kind; a record without one is treated as a report.
         */
        const val KIND_CONSULTATION = "consultation"
        const val KIND_REPORT = "report"
    }
}
