package ru.miriza.app.core

import kotlinx.serialization.Serializable

/**
 * Профиль пациента. Дата рождения, телефон и заметка необязательны
 * и по умолчанию пусты.
 */
@Serializable
data class Patient(
    val id: String,
    val fullName: String,
    val birthDate: String = "",
    val phone: String = "",
    val note: String = "",
    val createdAt: Long,
)
