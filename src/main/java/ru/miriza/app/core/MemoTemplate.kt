package ru.miriza.app.core

import kotlinx.serialization.Serializable

/**
 * Шаблон памятки пациенту: рекомендации и «красные флаги».
 */
@Serializable
data class MemoTemplate(
    val id: String,
    val title: String,
    val recommendations: String,
    val redFlags: String,
)
