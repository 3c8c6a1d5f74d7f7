package ru.miriza.app.core

import kotlinx.serialization.Serializable

/**
 * protocolVersion, createdAt and content have no defaults, so payloads missing any of them fail to
 * deserialize.
 */
@Serializable
data class MemoState(
    val protocolVersion: Int,
    val createdAt: Long,
    val content: String,
    // Optional fields default so payloads that lack them still deserialize.
    val confirmedVisit: String = "",
    val confirmedStageCosts: List<Int> = emptyList(),
    val templateIds: List<String> = emptyList(),
    val keptQuestions: List<Int> = emptyList(),
    val extraRecommendationsDropped: Int = 0,
    val issuedAt: Long = 0L,
)
